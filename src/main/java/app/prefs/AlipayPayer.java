package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import dxtx.dj.pay.enums.PayType;
import dxtx.dj.pay.iter.PayBack;
import dxtx.dj.pay.iter.PayChannel;
import dxtx.dj.pay.model.PayDetailModel;

import app.pay.PaymentTask;
import app.util.TaskRunner;
import app.util.ToastHelper;
import app.util.Utils;

/**
 * 实现支付宝支付
 */
public class AlipayPayer implements PayChannel {

    /**
     * Must be an Activity: pay, AlipayPayTask and showPayPage cast it to finish it on errors, to
     * construct the SDK PayTask and to replace its content view.
     */
    private Context context;
    private PayDetailModel order;

    public AlipayPayer(Context context, PayDetailModel order) {
        this.context = context;
        this.order = order;
    }

    @Override
    public void pay(PayType type, PayBack callback) {
        try {
            // Without the Alipay app installed, the Activity is closed after a toast and the
            // callback is never called.
            if (!isAlipayInstalled(this.context)) {
                ToastHelper.with(context).show("手机没有安装支付宝，请先安装支付宝");
                ((Activity) this.context).finish();
                return;
            }

            // An empty pay string is turned into an exception so the catch below takes the same
            // toast-and-finish path as other bad input.
            if (Utils.isEmpty(order.getPay())) throw new NullPointerException();
            // The scheme decides the route: a web link goes to the WebView page, and anything else
            // is treated as an order string for the SDK.
            if (order.getPay().startsWith("http://") || order.getPay().startsWith("https://")) {
                showPayPage(callback);
            } else {
                TaskRunner.execute(new AlipayPayTask(callback));
            }
        } catch (Exception e) {
            ToastHelper.with(context).show("支付信息异常");
            ((Activity) this.context).finish();
        }
    }

    private final class AlipayPayTask extends AsyncTask<Object, Void, Object> {

        private PayBack callback;

        public AlipayPayTask(PayBack callback) {
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                return new AlipayResult(payWithAlipay(context, order));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (null != o) {
                if (o instanceof AlipayResult) {
                    AlipayResult alipayResult = (AlipayResult) o;
                    if (TextUtils.equals(alipayResult.getResultStatus(), "9000")) {
                        callback.success();
                    } else {
                        callback.failure(-1, alipayResult.getMemo());
                    }
                }
            } else {
                ToastHelper.with(context).show("支付信息异常");
                ((Activity) context).finish();
            }
        }
    }

    private final String payWithAlipay(Context context, PayDetailModel pay) {
        return new PayTask((Activity) context).pay(pay.getPay(), true);
    }

    /**
     * Holds the fields of the SDK reply, which is split on ';' into key={value} parts. For
     * "resultStatus={9000};memo={done}" it yields status "9000" and memo "done". An empty reply
     * leaves every field null.
     */
    private class AlipayResult {
        private String resultStatus;
        private String result;
        private String memo;

        public AlipayResult(String rawResult) {
            if (TextUtils.isEmpty(rawResult)) {
                return;
            }
            String[] resultParams = rawResult.split(";");
            for (String resultParam : resultParams) {
                if (resultParam.startsWith("resultStatus")) {
                    resultStatus = extractField(resultParam, "resultStatus");
                }
                if (resultParam.startsWith("result")) {
                    result = extractField(resultParam, "result");
                }
                if (resultParam.startsWith("memo")) {
                    memo = extractField(resultParam, "memo");
                }
            }
        }

        /**
         * Takes the text between the first "field={" and the last '}' of the part, so
         * "memo={done}" gives "done".
         */
        private String extractField(String resultParam, String field) {
            String affix = field + "={";
            return resultParam.substring(resultParam.indexOf(affix) + affix.length(), resultParam.lastIndexOf("}"));
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        @Override
        public String toString() {
            return "Zfb{" + "memo='" + memo + '\'' +
                    ", resultStatus='" + resultStatus + '\'' +
                    ", result='" + result + '\'' +
                    '}';
        }
    }

    /**
     * Builds the page in code: a full-screen vertical layout holding the hidden WebView and a
     * centered progress row. The progress row stays visible until the client switches the two
     * views.
     */
    private void showPayPage(PayBack callback) {
        try {
            LinearLayout content = new LinearLayout(this.context);
            content.setBackgroundColor(0xbb000001);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            WebView payView = new WebView(this.context);
            payView.setVisibility(View.GONE);
            content.addView(payView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            LinearLayout progressContent = new LinearLayout(this.context);
            progressContent.setOrientation(LinearLayout.HORIZONTAL);
            progressContent.setGravity(Gravity.CENTER);
            progressContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar progressBar = new ProgressBar(this.context);
            TextView text = new TextView(this.context);
            text.setText("正在处理订单");
            text.setTextSize(15);
            progressContent.addView(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressContent.addView(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.addView(progressContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progressContent.setVisibility(View.VISIBLE);

            // The client receives the progress row so it can swap which of the two views is
            // visible as the flow moves on.
            payView.setWebViewClient(new AlipayWebViewClient(context, progressContent, callback));
            WebSettings settings = payView.getSettings();
            // Mixed content is blocked on API 21 and later, where setMixedContentMode exists.
            // JavaScript and DOM storage are turned on for the loaded page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            settings.setSaveFormData(false);
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(false);
            settings.setDomStorageEnabled(true);
            // The load starts before the layout replaces whatever the Activity was showing.
            payView.loadUrl(order.getPay());

            ((Activity) this.context).setContentView(content);
        } catch (Exception e) {
            ToastHelper.with(context).show("支付信息异常");
            ((Activity) this.context).finish();
        }
    }

    /**
     * Routes navigations of the pay page. A handled URL returns true so the WebView does not load
     * it itself.
     */
    public class AlipayWebViewClient extends WebViewClient {

        private Context context;
        private LinearLayout layout;
        private PayBack callback;
        private boolean interceptedHandled = false;

        public AlipayWebViewClient(Context context, LinearLayout layout, PayBack callback) {
            this.context = context;
            this.layout = layout;
            this.callback = callback;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            try {
                if (!interceptedHandled && url.startsWith("alipays://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                    interceptedHandled = true;
                    webView.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.GONE);
                    return true;
                } else if (!interceptedHandled && url.startsWith("intent://")) {
                    webView.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                    if (null != callback) callback.failure(-1, "支付失败");
                    return true;
                } else if (url.startsWith("http://www.baidu.com")) {
                    webView.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(order.getQuery())) {
                        if (null != callback) callback.success();
                    } else {
                        PaymentTask.start(context, order.getQuery(), callback);
                    }
                    return true;
                } else if (url.contains("h5Continue.htm?h5_route_token")) {
                    webView.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(order.getQuery())) {
                        if (null != callback) callback.failure(-1, "支付失败");
                    } else {
                        PaymentTask.start(context, order.getQuery(), callback);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every SSL error cancels the load, so a page with a certificate problem is never
            // shown.
            sslErrorHandler.cancel();
        }
    }

    /**
     * Checks for the Alipay app by package name through Utils.isAppInstalled.
     */
    private final boolean isAlipayInstalled(Context context) {
        return Utils.isAppInstalled(context, "com.eg.android.AlipayGphone");
    }
}
