/*
 * Starts a payment of the given type and reports its outcome to the PayBack.
 */
package dxtx.dj.pay.iter;

import dxtx.dj.pay.enums.PayType;

/**
 * 支付渠道
 */
public interface PayChannel {

    void pay(PayType type, PayBack callback);
}
