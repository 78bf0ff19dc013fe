/*
 * Drives AlipayPayer with a PayDetailModel in three ways under Robolectric. An order string goes
 * to the PayTask class on the test classpath, whose static status the tests set and reset. Empty
 * or unreadable pay information, or a missing Alipay package, must show a toast and finish the
 * activity. An http address must open in a WebView whose client decides which addresses it handles
 * itself.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.prefs.AlipayPayer;
import dxtx.dj.pay.enums.PayType;
import dxtx.dj.pay.model.PayDetailModel;

@RunWith(RobolectricTestRunner.class)
public class AlipayPayerTest extends StandInTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * PayTask keeps its status in a static field, so without this reset a paid status would carry
     * into later tests.
     */
    @After
    public void resetPayTask() {
        PayTask.setResultStatus(null);
    }

    /**
     * Registers the package with Robolectric's PackageManager so lookups of it succeed; without it
     * the payer takes the not-installed path.
     */
    private void installAlipay() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.eg.android.AlipayGphone";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void pay(Activity activity, String pay, String query) {
        new AlipayPayer(activity, new PayDetailModel(pay, query)).pay(PayType.ALIPAY, recorder);
    }

    @Test
    public void sdkPayUnpaidThenPaid() throws Exception {
        installAlipay();
        pay(activity, "out_trade_no=\"1\"", null);
        // The default status is unpaid, so the first attempt must fail with code -1.
        assertEquals(Collections.singletonList("failure -1 未支付"), await());

        // Cleared so await waits for the second attempt's event instead of returning on the old
        // one.
        recorder.events.clear();
        PayTask.setResultStatus("9000");
        pay(activity, "out_trade_no=\"1\"", null);
        assertEquals(Collections.singletonList("success"), await());
        // A successful payment must not close the activity, unlike the guard paths.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void guardsToastAndFinish() throws Exception {
        pay(activity, "out_trade_no=\"1\"", null);
        assertEquals("手机没有安装支付宝，请先安装支付宝", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        installAlipay();
        // A fresh activity is needed because the first one is already finishing.
        Activity empty = Robolectric.buildActivity(Activity.class).setup().get();
        pay(empty, "", null);
        assertEquals("支付信息异常", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        // A ';' in the order string leaves the answer's result pair without its '}'.
        Activity unreadable = Robolectric.buildActivity(Activity.class).setup().get();
        pay(unreadable, "subject=\"a;b\"", null);
        // No callback arrives on this path, so the test waits for the activity to finish instead.
        awaitUntil(unreadable::isFinishing);
        assertTrue(unreadable.isFinishing());
        assertEquals("支付信息异常", ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.events.isEmpty());
    }

    private WebView showPayPage(String query) {
        installAlipay();
        pay(activity, "http://localhost:18086/pay", query);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the payer's layout: a LinearLayout as the content view's first child, with the
        // WebView as its own first child.
        WebView webView = (WebView) ((LinearLayout) content.getChildAt(0)).getChildAt(0);
        assertEquals("http://localhost:18086/pay", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        return webView;
    }

    @Test
    public void payPageRoutesItsAddresses() throws Exception {
        WebView webView = showPayPage(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "h5Continue.htm?h5_route_token=1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.baidu.com/return"));
        // No await is needed because these reports arrive during the calls; with no query address,
        // the return address reports success without asking the server.
        assertEquals(Arrays.asList("failure -1 支付失败", "failure -1 支付失败", "success"), recorder.events);

        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays://platformapi/startapp", intent.getDataString());
        // Handing the alipays address to another app leaves the page visible.
        assertEquals(View.VISIBLE, webView.getVisibility());
        // False lets the WebView load an ordinary address itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18086/next"));

        // Robolectric builds the handler without a constructor; the client must cancel on an SSL
        // error, even one passed as null.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    @Test
    public void payPageReturnQueriesThePayment() throws Exception {
        WebView webView = showPayPage("http://localhost:18086/query?order=9");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.baidu.com/return");
        // Order 9 was never placed on the server, so the query cannot report it paid and the payer
        // reports failure.
        assertEquals(Collections.singletonList("failure -1 支付失败"), await());
        // Each test gets a new server, so one answered request is exactly the query.
        assertEquals(1, primary.requests());
    }
}
