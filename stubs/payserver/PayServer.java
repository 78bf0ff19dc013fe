/*
 * Stand-in for the payment server (a billing service that cannot be had here). JDK only, on
 * loopback, speaking PayApi's wire format: form-encoded POSTs to /init and /order answered with
 * JSON, and GET /query?order=N answered with key=value pairs. Orders stay unpaid until a test's
 * own call to markPaid. Start it by hand with: java stubs/payserver/PayServer.java 8086
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayServer {

    private static final String NO_APP_KEY = json(201, "缺少app_key");

    private final HttpServer server;
    /** Order number to paid. */
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private final AtomicInteger requests = new AtomicInteger();

    public PayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/init", exchange -> {
            Map<String, String> form = form(exchange);
            if (form.getOrDefault("app_key", "").isEmpty()) reply(exchange, NO_APP_KEY);
            else reply(exchange, json(100, "初始化成功"));
        });
        server.createContext("/order", exchange -> {
            Map<String, String> form = form(exchange);
            int amount;
            try {
                amount = Integer.parseInt(form.getOrDefault("amount", ""));
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (form.getOrDefault("app_key", "").isEmpty()) {
                reply(exchange, NO_APP_KEY);
            } else if (amount <= 0) {
                reply(exchange, json(202, "金额错误"));
            } else {
                String order = String.valueOf(nextOrder.getAndIncrement());
                orders.put(order, false);
                String pay = "out_trade_no=\"" + order + "\"&total_fee=\"" + amount
                        + "\"&subject=\"" + form.getOrDefault("goods_name", "") + "\"";
                String query = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/query?order=" + order;
                reply(exchange, "{\"result\":100,\"message\":\"下单成功\",\"pay\":" + quote(pay) + ",\"query\":" + quote(query) + "}");
            }
        });
        server.createContext("/query", exchange -> {
            String order = query(exchange.getRequestURI().getRawQuery()).getOrDefault("order", "");
            Boolean paid = orders.get(order);
            reply(exchange, "order=" + order + "&returncode=" + (null == paid ? -1 : paid ? 1 : 2));
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new PayServer(port);
        System.out.println("payment server stand-in on http://localhost:" + port);
    }

    public void markPaid(String order) {
        orders.replace(order, true);
    }

    /** How many requests this server has answered. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (null == encoded) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String json(int result, String message) {
        return "{\"result\":" + result + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void reply(HttpExchange exchange, String body) throws IOException {
        requests.incrementAndGet();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
