/*
 * PayApi.parseResult builds one only when the answer has "pay", and its query is then "" rather
 * than null if the answer gave none. Both fields are fixed at construction.
 */
package dxtx.dj.pay.model;

/**
 * 支付详情：pay为支付宝SDK的订单信息或支付页面地址，query为查询地址
 */
public class PayDetailModel {

    private String pay;
    private String query;

    public PayDetailModel(String pay, String query) {
        this.pay = pay;
        this.query = query;
    }

    public String getPay() {
        return pay;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "PayDetailModel{" + "pay='" + pay + '\'' + ", query='" + query + '\'' + '}';
    }
}
