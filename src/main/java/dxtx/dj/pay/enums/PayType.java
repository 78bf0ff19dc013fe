/*
 * The only payment method; PayApi sends its name as paymode_id.
 */
package dxtx.dj.pay.enums;

/**
 * 支付方式
 */
public enum PayType {
    ALIPAY
}
