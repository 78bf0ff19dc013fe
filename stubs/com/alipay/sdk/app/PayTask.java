/*
 * Stand-in for Alipay's SDK PayTask (a billing service: its real pay needs the Alipay app or
 * Alipay's servers). It answers in Alipay's form resultStatus={..};memo={..};result={..}, unpaid
 * unless a test's own call sets the status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String UNPAID = "6001";
    private static String status = UNPAID;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the status the next answers carry; null goes back to unpaid.
     */
    public static void setResultStatus(String resultStatus) {
        status = null == resultStatus ? UNPAID : resultStatus;
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        String memo = "9000".equals(status) ? "支付成功" : "未支付";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + orderInfo + "}";
    }
}
