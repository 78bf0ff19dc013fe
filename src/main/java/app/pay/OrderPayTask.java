/*
 * Sends an order to the payment server in a background task, one at a time, and hands the server
 * result, tagged with the order's pay type, to a ResultCallback. start refuses while the static
 * running flag is set and otherwise posts construction and execution of the task to the main
 * looper. onPreExecute repeats the busy check and adds a network check before setting running.
 * doInBackground posts the order to the primary order URL and falls back to the backup one.
 * onPostExecute reports the result and clears the flag.
 */
package app.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dxtx.dj.pay.enums.LocalError;
import dxtx.dj.pay.enums.PayType;
import dxtx.dj.pay.enums.SdkMode;
import dxtx.dj.pay.iter.Config;
import dxtx.dj.pay.iter.ResultCallback;
import dxtx.dj.pay.model.OrderModel;
import dxtx.dj.pay.model.ResultModel;

import app.prefs.PayApi;
import app.util.TaskRunner;
import app.util.Utils;

/**
 * 进行支付
 */
public class OrderPayTask extends AsyncTask<Object, Void, ResultModel> {

    /**
     * Shared across every OrderPayTask but separate from the flags of InitTask and PaymentTask, so
     * an order can run while one of those is busy.
     */
    private static boolean running = false;
    private OrderModel order;
    private Context context;
    private ResultCallback callback;
    private PayType payType;

    public static final synchronized void start(final Context context, final OrderModel order, final ResultCallback callback) {
        if (running) {
            if (null != callback)
                callback.onFailure(LocalError.EXECUTING.value(), String.format("支付%s", LocalError.EXECUTING.parse()));
        } else {
            // Unlike InitTask.start there is no Utils.canInit check here; only the busy flag gates
            // the call.
            final Context appContext = context.getApplicationContext();
            Handler handler = new Handler(appContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TaskRunner.execute(new OrderPayTask(appContext, order, callback));
                }
            });
        }
    }

    private OrderPayTask(Context context, OrderModel order, ResultCallback callback) {
        this.context = context;
        this.order = order;
        this.callback = callback;
        // Read eagerly because handleOrderResult stamps it on a successful result. order must be
        // non-null, since getPaymode_id is called on it here.
        this.payType = this.order.getPaymode_id();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (running) {
            if (null != callback)
                callback.onFailure(LocalError.EXECUTING.value(), String.format("支付%s", LocalError.EXECUTING.parse()));
            cancel(true);
        } else {
            if (!Utils.isNetworkAvailable(this.context)) {
                if (null != callback)
                    callback.onFailure(LocalError.NETERROR.value(), LocalError.NETERROR.parse());
                cancel(true);
            } else {
                running = true;
            }
        }
    }

    protected ResultModel fetchOrderResult(Object... params) {
        ResultModel result = null;
        try {
            result = PayApi.parseResult(PayApi.requestOrder(context, Config.ORDER_URL, order));
            // Same fallback rule as initialization: null or a code from 101 to 998 repeats the
            // request once against ORDER_URL_BACKUP. Exceptions are dropped without logging, so if
            // the first call throws, the caller sees the NULL error.
            if (null == result || (result.getResult() > 100 && result.getResult() < 999)) {
                result = PayApi.parseResult(PayApi.requestOrder(context, Config.ORDER_URL_BACKUP, order));
            }
        } catch (Exception e) {
        }
        return result;
    }

    protected void handleOrderResult(ResultModel result) {
        super.onPostExecute(result);
        if (null == result) {
            if (null != callback)
                callback.onFailure(LocalError.NULL.value(), String.format("支付%s", LocalError.NULL.parse()));
        } else {
            if (result.getResult() == 100) {
                // The pay type comes from the order, not from the server, and is set on the result
                // before onSuccess sees it.
                result.setPayType(payType);

                if (SdkMode.RELEASE != Config.SDK_MODE)
                    System.out.println("onPostExecute : " + result.toString());

                if (null != callback) {
                    callback.onSuccess(result);
                }
            } else {
                if (null != callback)
                    callback.onFailure(result.getResult(), result.getMessage());
            }
        }
        // Cleared on every branch, so the next order is accepted once this one has reported.
        running = false;
    }

    @Override
    protected void onPostExecute(ResultModel result) {
        handleOrderResult(result);
    }

    @Override
    protected ResultModel doInBackground(Object... params) {
        return fetchOrderResult(params);
    }
}
