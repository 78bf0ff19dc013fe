/*
 * Holds one server answer: result code, message and, for an order, the pay detail, which is null
 * for answers without "pay". payType is not read from the answer; it stays null until setPayType
 * is called, and OrderPayTaskTest expects the order task to set it.
 */
package dxtx.dj.pay.model;

import dxtx.dj.pay.enums.PayType;

/**
 * 服务器返回的结果
 */
public class ResultModel {

    /**
     * In the tests, 100 means accepted and 201 or 202 a refusal.
     */
    private int result;
    private String message;
    private PayType payType;
    private PayDetailModel payDetail;

    public ResultModel(int result, String message, PayDetailModel payDetail) {
        this.result = result;
        this.message = message;
        this.payDetail = payDetail;
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public PayType getPayType() {
        return payType;
    }

    public void setPayType(PayType payType) {
        this.payType = payType;
    }

    public PayDetailModel getPayDetail() {
        return payDetail;
    }

    /**
     * The nested detail prints through PayDetailModel.toString, or as null when absent.
     */
    @Override
    public String toString() {
        return "ResultModel{" + "result=" + result +
                ", message='" + message + '\'' +
                ", payType=" + payType +
                ", payDetail=" + payDetail +
                '}';
    }
}
