/*
 * Failures found on the device rather than by the server, numbered 1001 to 1003; value gives the
 * number and parse the message.
 */
package dxtx.dj.pay.enums;

/**
 * 本地错误
 */
public enum LocalError {
    EXECUTING(1001, "正在进行中"),
    NETERROR(1002, "网络不可用"),
    NULL(1003, "无结果");

    private final int value;
    private final String message;

    LocalError(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int value() {
        return value;
    }

    public String parse() {
        return message;
    }
}
