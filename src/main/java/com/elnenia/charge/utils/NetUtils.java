/*
 * Lazily created singleton that sends form POST and GET requests asynchronously. Each public
 * method rewrites its URL through route, and send copies OkGo's common headers onto the request,
 * then enqueues it on OkGo's OkHttpClient. Results reach MyNetCall on OkHttp worker threads, so
 * any UI work there must be posted to the main thread.
 */
package com.elnenia.charge.utils;

import com.lzy.okgo.OkGo;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * 网络请求：经 OkGo 的 OkHttpClient 和公共请求头异步发送，回调在 OkHttp 的线程上。
 * 设置 charge.server（如 http://127.0.0.1:8765）时，请求保留路径和参数，改发到该地址。
 */
public class NetUtils {

    private static NetUtils instance;

    public interface MyNetCall {
        void onSuccess(Call call, Response response) throws IOException;

        void onFailure(Call call, IOException e);
    }

    public static synchronized NetUtils getInstance() {
        if (instance == null) {
            instance = new NetUtils();
        }
        return instance;
    }

    /**
     * 表单 POST
     */
    public void postDataAsync(String url, Map<String, String> params, MyNetCall myNetCall) {
        FormBody.Builder body = new FormBody.Builder();
        // Every entry becomes one form field, in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        send(new Request.Builder().url(route(url)).post(body.build()), myNetCall);
    }

    public void get(String url, MyNetCall myNetCall) {
        send(new Request.Builder().url(route(url)).get(), myNetCall);
    }

    private void send(Request.Builder request, final MyNetCall myNetCall) {
        for (Map.Entry<String, String> header : OkGo.getInstance().getCommonHeaders().headersMap.entrySet()) {
            // header replaces any value already set under the same name, so each common header
            // appears once.
            request.header(header.getKey(), header.getValue());
        }
        OkGo.getInstance().getOkHttpClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only connection-level failures and cancellations land here.
                myNetCall.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response, including statuses such as 404 or 500, goes to onSuccess; the
                // Response is handed over open, and OkHttp requires its body to be closed there.
                myNetCall.onSuccess(call, response);
            }
        });
    }

    private static HttpUrl route(String url) {
        // HttpUrl.get throws IllegalArgumentException for a string it cannot parse, so an invalid
        // url fails before any request is made.
        HttpUrl target = HttpUrl.get(url);
        String server = System.getProperty("charge.server");
        if (StringHelper.isEmpty(server)) {
            return target;
        }
        HttpUrl to = HttpUrl.get(server);
        // Only the scheme, host and port are swapped, and the port is taken explicitly. An https
        // URL on 443 thus goes out as http on 8765 with the same path and query, and a server
        // value with no port lands on its scheme's default port.
        return target.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
    }
}
