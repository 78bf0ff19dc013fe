/*
 * Queries the outcome of a payment for a given parameter string and reports it to a PayBack. start
 * rejects while the static running flag is set and otherwise posts creation and execution to the
 * main looper. onPreExecute checks the flag and the network, doInBackground fetches the reply, and
 * onPostExecute reports and clears the flag. The reply is a query string whose returncode field,
 * read by ReturnCodeParser, decides the outcome: 1 is success, and any other value is failure with
 * that code.
 */
package app.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import dxtx.dj.pay.enums.LocalError;
import dxtx.dj.pay.enums.SdkMode;
import dxtx.dj.pay.iter.Config;
import dxtx.dj.pay.iter.PayBack;

import app.prefs.PayApi;
import app.util.TaskRunner;
import app.util.Utils;

/**
 * 查询支付结果
 */
public class PaymentTask extends AsyncTask<Object, Void, Integer> {

    /**
     * Separate from the flags of the other two tasks, so a result query is only blocked by another
     * result query.
     */
    private static boolean running = false;
    private PayBack callback;
    private String payParams;
    private Context context;

    public static final synchronized void start(final Context context, final String params, final PayBack callback) {
        if (running) {
            if (null != callback)
                callback.failure(LocalError.EXECUTING.value(), String.format("支付%s", LocalError.EXECUTING.parse()));
        } else {
            final Context appContext = context.getApplicationContext();
            Handler handler = new Handler(appContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TaskRunner.execute(new PaymentTask(appContext, params, callback));
                }
            });
        }
    }

    private PaymentTask(Context context, String payParams, PayBack callback) {
        this.context = context;
        this.payParams = payParams;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (running) {
            if (null != callback)
                callback.failure(LocalError.EXECUTING.value(), String.format("支付%s", LocalError.EXECUTING.parse()));
            cancel(true);
        } else {
            if (!Utils.isNetworkAvailable(this.context)) {
                if (null != callback)
                    callback.failure(LocalError.NETERROR.value(), LocalError.NETERROR.parse());
                cancel(true);
            } else {
                running = true;
            }
        }
    }

    protected Integer fetchPayResult(Object... params) {
        Integer result = null;
        try {
            // A null or empty reply, or one without a returncode pair, yields 0 rather than null,
            // which is reported as failure code 0. null only comes back when the query itself
            // throws.
            result = new ReturnCodeParser(PayApi.queryPayResult(this.payParams)).getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void handlePayResult(Integer code) {
        super.onPostExecute(code);
        if (null == code) {
            if (null != callback)
                callback.failure(LocalError.NULL.value(), String.format("支付%s", LocalError.NULL.parse()));
        } else {
            // code is unboxed for this comparison, so it matches by value.
            if (code == 1) {
                if (SdkMode.RELEASE != Config.SDK_MODE)
                    System.out.println("onPostExecute : " + code);
                if (null != callback) {
                    callback.success();
                }
            } else {
                // The message is fixed; only the code tells failures apart.
                if (null != callback)
                    callback.failure(code, "支付失败");
            }
        }
        running = false;
    }

    @Override
    protected void onPostExecute(Integer code) {
        handlePayResult(code);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return fetchPayResult(params);
    }

    /**
     * Scans '&'-separated pairs for the first one starting with returncode and parses the text
     * after its first '='. For "a=2&returncode=1&b=3" it yields 1.
     */
    private static class ReturnCodeParser {
        private int returnCode;

        public ReturnCodeParser(String result) {
            try {
                // An empty reply returns early and leaves returnCode at 0. A pair like
                // "returncode=" with nothing after it, or a non-numeric value, throws inside the
                // loop, and that exception is swallowed with the same result.
                if (TextUtils.isEmpty(result)) return;
                String[] params = result.split("&");
                for (String ps : params) {
                    if (!ps.startsWith("returncode")) continue;
                    returnCode = Integer.parseInt(ps.split("=")[1]);
                    break;
                }
            } catch (Exception e) {
            }
        }

        public int getReturnCode() {
            return returnCode;
        }
    }
}
