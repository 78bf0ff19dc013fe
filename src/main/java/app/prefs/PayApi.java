/*
 * Sends the caller's identity, and for an order its payment fields, as a form-encoded UTF-8 POST
 * and returns the answer body as text; parseResult then turns that JSON into a ResultModel.
 * Identity fields are read from AppPrefs on each call, so a stored change shows up in the next
 * request. Every connection goes through open, which sets both timeouts, and then read, which
 * rejects any status but 200 and always disconnects. The POST methods turn any IOException into
 * null, while queryPayResult passes it to the caller.
 */
package app.prefs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import dxtx.dj.pay.model.OrderModel;
import dxtx.dj.pay.model.PayDetailModel;
import dxtx.dj.pay.model.ResultModel;

/**
 * Talks to the payment server: form-encoded UTF-8 POSTs of the caller's identity, JSON answers.
 */
public class PayApi {

    /**
     * Milliseconds, applied both to connecting and to each wait for data, so a server that accepts
     * but never answers ends the call with a timeout instead of blocking the thread.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Returns the body, or null when the server cannot be reached or does not answer 200.
     */
    public static String request(Context context, String url) {
        return post(url, identity(context));
    }

    public static String requestOrder(Context context, String url, OrderModel order) {
        Map<String, String> form = identity(context);
        // String.valueOf gives the enum constant's name, so ALIPAY is sent as paymode_id=ALIPAY;
        // the amount goes as a plain decimal, e.g. 250.
        form.put("paymode_id", String.valueOf(order.getPaymode_id()));
        form.put("amount", String.valueOf(order.getAmount()));
        // URLEncoder.encode throws NullPointerException on null, and post catches only
        // IOException, so a missing name is sent as an empty value.
        form.put("goods_name", null == order.getGoods_name() ? "" : order.getGoods_name());
        return post(url, form);
    }

    /**
     * Reads {"result":..,"message":..} and, for an order, "pay" and "query". null for null or
     * unreadable input.
     */
    public static ResultModel parseResult(String body) {
        if (null == body) return null;
        try {
            JSONObject json = new JSONObject(body);
            // Only "pay" decides whether a detail exists, so an init answer gives a null detail;
            // optString gives "" rather than null for a missing "query".
            PayDetailModel detail = json.has("pay") ? new PayDetailModel(json.getString("pay"), json.optString("query")) : null;
            // A missing or non-numeric "result" throws JSONException and the whole answer becomes
            // null; payType is left unset here.
            return new ResultModel(json.getInt("result"), json.optString("message"), detail);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * GET of the query address; throws when it cannot be read.
     */
    public static String queryPayResult(String query) throws IOException {
        // HttpURLConnection defaults to GET, so no method is set; a non-200 answer arrives as an
        // IOException from read.
        return read(open(query));
    }

    private static Map<String, String> identity(Context context) {
        // LinkedHashMap keeps insertion order, so the body always starts with these four fields
        // and requestOrder's fields follow them.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("app_key", AppPrefs.getAppKey(context));
        form.put("imei", AppPrefs.getImei(context));
        form.put("imsi", AppPrefs.getImsi(context));
        form.put("new_user", AppPrefs.getNewUserId(context));
        return form;
    }

    private static String post(String url, Map<String, String> form) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                // A separator goes before each field but the first, e.g. app_key=k then amount=250
                // give "app_key=k&amount=250"; URLEncoder turns spaces into '+'.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, which otherwise throws ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream finishes the request body before read asks for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(connection);
        } catch (IOException e) {
            // Unreachable host, timeout, malformed address and non-200 status all land here, so
            // callers cannot tell them apart.
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        // openConnection does not connect yet; the first call that needs the connection makes it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // The whole body is decoded at once, so a multibyte UTF-8 character split across
                // two 4096-byte chunks still decodes correctly.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure, so each connection serves exactly one exchange.
            connection.disconnect();
        }
    }
}
