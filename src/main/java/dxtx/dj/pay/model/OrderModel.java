/*
 * Mutable order filled through setters and read by PayApi.requestOrder, which sends the method by
 * enum name, the amount as a decimal and a null goods name as empty.
 */
package dxtx.dj.pay.model;

import dxtx.dj.pay.enums.PayType;

/**
 * 订单：支付方式、金额（分）和商品名称
 */
public class OrderModel {

    private PayType paymode_id;
    /**
     * Defaults to 0 when never set; OrderPayTaskTest expects the server to refuse 0 with code 202.
     */
    private int amount;
    private String goods_name;

    public PayType getPaymode_id() {
        return paymode_id;
    }

    public void setPaymode_id(PayType paymode_id) {
        this.paymode_id = paymode_id;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }
}
