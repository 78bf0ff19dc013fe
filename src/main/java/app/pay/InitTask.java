/*
 * Runs a one-at-a-time initialization request off the main thread and reports the outcome through
 * a ResultCallback. start rejects a call while the static running flag is set and checks
 * Utils.canInit. Otherwise it posts creation of the task to the main looper, where TaskRunner
 * executes it. onPreExecute repeats the busy check, cancels when the network is down, and
 * otherwise sets running. doInBackground asks the primary init URL and then the backup one, and
 * onPostExecute marks initialization done on code 100 and clears running.
 */
package app.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dxtx.dj.pay.enums.LocalError;
import dxtx.dj.pay.enums.SdkMode;
import dxtx.dj.pay.iter.Config;
import dxtx.dj.pay.iter.ResultCallback;
import dxtx.dj.pay.model.ResultModel;

import app.prefs.AppPrefs;
import app.prefs.PayApi;
import app.util.TaskRunner;
import app.util.Utils;

/**
 * 用于初始化
 */
public class InitTask extends AsyncTask<Object, Void, ResultModel> {

    /**
     * Shared by all InitTask instances. It is set in onPreExecute and cleared at the end of
     * handleResult, so a second start between those points fails with EXECUTING. A cancelled task
     * never reaches handleResult, and it never set the flag either.
     */
    private static boolean running = false;
    private Context context;
    private ResultCallback callback;

    public static final synchronized void start(final Context context, final ResultCallback callback) {
        if (running) {
            if (null != callback)
                callback.onFailure(LocalError.EXECUTING.value(), String.format("初始化%s", LocalError.EXECUTING.parse()));
        } else {
            // When Utils.canInit refuses, start returns without calling the callback at all.
            if (!Utils.canInit(context)) return;
            // The application context is kept so the task does not hold the caller's context. The
            // Handler posts to its main looper so that TaskRunner.execute is called on the main
            // thread.
            final Context appContext = context.getApplicationContext();
            Handler handler = new Handler(appContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TaskRunner.execute(new InitTask(appContext, callback));
                }
            });
        }
    }

    private InitTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The flag is checked again because start only looked at it when it posted, and another
        // task may have set it since.
        if (running) {
            if (null != callback)
                callback.onFailure(LocalError.EXECUTING.value(), String.format("初始化%s", LocalError.EXECUTING.parse()));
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

    protected ResultModel fetchResult(Object... params) {
        ResultModel result = null;
        try {
            result = PayApi.parseResult(PayApi.request(context, Config.INIT_URL));
            // A null result, or a code strictly between 100 and 999, retries once against the
            // backup URL. Code 500 retries, while 100, 999 or 1000 keep the first answer. An
            // exception leaves result as last assigned: null if the primary call threw, the
            // primary answer if the backup call threw.
            if (null == result || (result.getResult() > 100 && result.getResult() < 999)) {
                result = PayApi.parseResult(PayApi.request(context, Config.INIT_URL_BACKUP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void handleResult(ResultModel result) {
        super.onPostExecute(result);
        if (null == result) {
            if (null != callback)
                callback.onFailure(LocalError.NULL.value(), String.format("初始化%s", LocalError.NULL.parse()));
        } else {
            // Only code 100 counts as success: it records initialization and drops the stored
            // new-user id before onSuccess. Every other code goes to onFailure with the server
            // message.
            if (result.getResult() == 100) {
                Utils.markInitialized(context);
                AppPrefs.clearNewUser(context);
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
        // Reached on every branch, so the next start is accepted once this task has reported.
        running = false;
    }

    @Override
    protected void onPostExecute(ResultModel result) {
        handleResult(result);
    }

    @Override
    protected ResultModel doInBackground(Object... params) {
        return fetchResult(params);
    }


}
