package com.elnenia.charge.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend, which can't be had here (every host in the app is a .example
 * name). A JDK HTTP server on 127.0.0.1 that answers each path the app calls, keyed by the path
 * alone, from an in-memory store seeded from charge-data.json. The app reaches it through the
 * charge.server setting that NetUtils reads. The answers live beside it by area (LoginApi, ScanApi,
 * MoneyApi, PayApi, CarApi, FileApi).
 */
public class ChargeServer {

    /** One request as the app sent it: its key and its query and form parameters. */
    public static class Request {
        public final String key;
        public final Map<String, String> params;

        Request(String key, Map<String, String> params) {
            this.key = key;
            this.params = params;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** Computes an answer: a byte[] is sent as it is, anything else as JSON. */
    public interface Answer {
        Object answer(Request request, JSONObject store) throws Exception;
    }

    private final HttpServer http;
    /** The in-memory store, seeded from charge-data.json. */
    public final JSONObject store;
    private final Map<String, Answer> answers = new HashMap<>();
    /** Every request received, oldest first. */
    public final List<Request> received = new CopyOnWriteArrayList<>();

    private ChargeServer(int port) throws IOException {
        store = JSON.parseObject(read(ChargeServer.class.getResourceAsStream("/charge-data.json")));
        dateLogs(store.getJSONArray("logs"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        LoginApi.register(this);
        ScanApi.register(this);
        MoneyApi.register(this);
        PayApi.register(this);
        CarApi.register(this);
        FileApi.register(this);
    }

    /** Starts a server on 127.0.0.1 at the port (0 for any free one). */
    public static ChargeServer start(int port) throws IOException {
        ChargeServer server = new ChargeServer(port);
        server.http.start();
        return server;
    }

    /** The value for the charge.server setting: scheme, host and port. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Answers the requests whose key is given. */
    public void on(String key, Answer answer) {
        answers.put(key, answer);
    }

    /** Marks a payment order paid, as the payment service would once the user has paid. */
    public void markPaid(String orderNumber) {
        synchronized (store) {
            JSONObject order = find(store.getJSONArray("orders"), "order_number", orderNumber);
            if (order == null) {
                throw new IllegalArgumentException("no order " + orderNumber);
            }
            order.put("status", "paid");
            order.put("paid_time", now("yyyy-MM-dd HH:mm:ss"));
            MoneyApi.bought(store, order);
        }
    }

    /** The newest request received under the key, or null. */
    public Request last(String key) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).key.equals(key)) {
                return received.get(i);
            }
        }
        return null;
    }

    /** "/index.php/index2/login/checkversion/" and "/index.php/home/login/checkversion" are "login/checkversion". */
    static String keyOf(String path) {
        String key = path.replaceFirst("^/index\\.php/[^/]+/", "/").replaceAll("/+$", "");
        return key.startsWith("/") ? key.substring(1) : key;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(read(exchange.getRequestBody()), params);
        Request request = new Request(keyOf(exchange.getRequestURI().getPath()), params);
        received.add(request);
        Answer answer = answers.get(request.key);
        if (answer == null) {
            // "img/a.png" falls to "img/*"
            answer = answers.get(request.key.replaceFirst("/[^/]*$", "/*"));
        }
        int status = 200;
        byte[] body;
        try {
            Object result;
            synchronized (store) {
                result = answer == null ? null : answer.answer(request, store);
            }
            if (result == null) {
                status = 404;
                body = "{\"code\":\"404\",\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = result instanceof byte[] ? (byte[]) result
                        : JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user a request names: by userid_locked, else by unionId (or unionid); null when none. */
    JSONObject user(Request request) {
        JSONArray users = store.getJSONArray("users");
        JSONObject user = find(users, "userid", request.get("userid_locked"));
        if (user == null) {
            String unionId = request.get("unionId").isEmpty() ? request.get("unionid") : request.get("unionId");
            user = find(users, "unionid", unionId);
        }
        return user;
    }

    /** An image URL on this server; FileApi answers a placeholder PNG there. */
    String img(String name) {
        return url() + "/img/" + name + ".png";
    }

    /** The first object in the list whose field equals the value (never for a null or empty value), or null. */
    static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; i < list.size() && value != null && !value.isEmpty(); i++) {
            if (value.equals(list.getJSONObject(i).getString(field))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** A JSON object from name, value pairs. */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Seeded logs give month (0 this month, 1 the one before) and day ("dd HH:mm:ss") for start_time. */
    private static void dateLogs(JSONArray logs) {
        for (int i = 0; i < logs.size(); i++) {
            JSONObject log = logs.getJSONObject(i);
            Calendar month = Calendar.getInstance();
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, -log.getIntValue("month"));
            log.put("start_time", new SimpleDateFormat("yyyy-MM-").format(month.getTime()) + log.remove("day"));
            log.remove("month");
        }
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
