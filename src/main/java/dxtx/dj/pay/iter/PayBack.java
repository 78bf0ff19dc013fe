/*
 * Payment outcome: success carries no data, failure a code and message.
 */
package dxtx.dj.pay.iter;

/**
 * 支付结果的回调
 */
public interface PayBack {

    void success();

    void failure(int code, String message);
}
