package com.elnenia.charge.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.elnenia.charge.server.ChargeServer.find;
import static com.elnenia.charge.server.ChargeServer.json;
import static com.elnenia.charge.server.ChargeServer.now;

/**
 * 支付订单：微信（WxpayAPI）、支付宝（AlipayAPI）下单时记为未付（status "unpaid"），答 order_number 和交给
 * 微信 PayReq / 支付宝 payV2 的 requeststr；只有测试经 ChargeServer.markPaid 标为已付后，各查询才答 success。
 * 带 color 的购车订单占用该颜色一台库存，取消时退回；该颜色无货时为预订，不占库存。
 */
final class PayApi {

    private PayApi() {
    }

    static void register(final ChargeServer server) {
        for (String key : new String[]{"WxpayAPI/getWXpay.php", "WxpayAPI/getWXpaytwo.php"}) {
            server.on(key, (r, s) -> {
                JSONObject order = order(server, r, s, "wechat");
                if (order == null) {
                    return json("result", "fail", "msg", "下单失败");
                }
                JSONObject wechat = s.getJSONObject("wechat");
                String number = order.getString("order_number");
                Map<String, String> req = new TreeMap<>();
                req.put("appid", wechat.getString("appid"));
                req.put("partnerid", wechat.getString("partnerid"));
                // WeChat Pay gives prepayid from its unified order call; this stub derives it from
                // order number and amount, so WeChat knows of no such order.
                req.put("prepayid", "wx" + md5(number + order.getString("money")).substring(0, 28));
                req.put("package", "Sign=WXPay");
                req.put("noncestr", md5(number).substring(0, 16));
                req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                JSONObject requeststr = new JSONObject(true);
                requeststr.putAll(req);
                requeststr.put("sign", md5(query(req) + "&key=" + wechat.getString("key")).toUpperCase());
                requeststr.put("out_trade_no", number);
                return json("result", "success", "order_number", number, "requeststr", requeststr);
            });
        }
        for (String key : new String[]{"AlipayAPI/index.php", "AlipayAPI/indextwo.php"}) {
            server.on(key, (r, s) -> {
                JSONObject order = order(server, r, s, "alipay");
                if (order == null) {
                    return json("result", "fail", "msg", "下单失败");
                }
                JSONObject alipay = s.getJSONObject("alipay");
                String[] desc = order.getString("desc").split("@");
                JSONObject biz = json("out_trade_no", order.getString("order_number"),
                        "total_amount", ScanApi.yuan(order.getLongValue("money")),
                        "subject", desc.length > 1 ? desc[1] : desc[0], "product_code", "QUICK_MSECURITY_PAY");
                if (!r.get("hb").isEmpty()) {
                    biz.put("hb_fq_num", r.get("hb").replaceFirst("^.*@", ""));
                }
                Map<String, String> req = new TreeMap<>();
                req.put("app_id", alipay.getString("app_id"));
                req.put("biz_content", biz.toJSONString());
                req.put("charset", "utf-8");
                req.put("method", "alipay.trade.app.pay");
                // Alipay's open API signs alipay.trade.app.pay with RSA or RSA2; this stub signs
                // with MD5 over the sorted query plus key.
                req.put("sign_type", "MD5");
                req.put("timestamp", now("yyyy-MM-dd HH:mm:ss"));
                req.put("version", "1.0");
                String sign = md5(query(req) + alipay.getString("key"));
                StringBuilder requeststr = new StringBuilder();
                for (Map.Entry<String, String> e : req.entrySet()) {
                    requeststr.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
                }
                requeststr.append("sign=").append(sign);
                return json("result", "success", "order_number", order.getString("order_number"), "requeststr", requeststr.toString());
            });
        }
        server.on("pay/check_pay", (r, s) -> {
            JSONObject order = find(s.getJSONArray("orders"), "order_number", r.get("order_number"));
            return paid(order) ? json("result", "success", "msg", "支付成功") : json("result", "fail", "msg", "订单未支付");
        });
        // 这两个只带 unionId：查该用户在该渠道最新的一笔订单
        server.on("login/checkalipay", (r, s) -> paid(newest(s, server.user(r), "alipay"))
                ? json("result", "success") : json("result", "fail"));
        server.on("login/checkwxpay", (r, s) -> paid(newest(s, server.user(r), "wechat"))
                ? json("result", "success") : json("result", "fail"));
        server.on("buycar/cancle_order", (r, s) -> {
            JSONObject order = find(s.getJSONArray("orders"), "order_number", r.get("order_id"));
            if (order == null || !"unpaid".equals(order.getString("status"))) {
                return json("code", "0", "msg", "订单不可取消");
            }
            order.put("status", "cancelled");
            JSONObject colour = find(s.getJSONObject("car").getJSONArray("colours"), "uid", order.getString("color"));
            if (colour != null && order.getBooleanValue("stock_taken")) {
                colour.put("num", colour.getIntValue("num") + 1);
            }
            return json("code", "1", "msg", "订单已取消");
        });
    }

    /** 记下一笔未付订单（请求的全部参数，除去用户标识）；用户不存在时为 null。 */
    private static JSONObject order(ChargeServer server, ChargeServer.Request r, JSONObject s, String channel) {
        JSONObject user = server.user(r);
        JSONObject colour = find(s.getJSONObject("car").getJSONArray("colours"), "uid", r.get("color"));
        if (user == null) {
            return null;
        }
        boolean inStock = colour != null && colour.getIntValue("num") > 0;
        if (inStock) {
            colour.put("num", colour.getIntValue("num") - 1);
        }
        JSONArray orders = s.getJSONArray("orders");
        JSONObject order = new JSONObject(true);
        order.put("order_number", "D" + (100001 + orders.size()));
        order.put("userid", user.getString("userid"));
        order.put("channel", channel);
        order.putAll(r.params);
        order.remove("userid_locked");
        order.remove("unionId");
        order.put("desc", r.get("desc"));
        order.put("money", Math.round(Double.parseDouble("0" + r.get("money"))));
        order.put("status", "unpaid");
        order.put("stock_taken", inStock);
        order.put("time", now("yyyy-MM-dd HH:mm:ss"));
        orders.add(order);
        return order;
    }

    private static JSONObject newest(JSONObject s, JSONObject user, String channel) {
        JSONObject newest = null;
        for (Object o : s.getJSONArray("orders")) {
            JSONObject order = (JSONObject) o;
            if (user != null && user.getString("userid").equals(order.getString("userid")) && channel.equals(order.getString("channel"))) {
                newest = order;
            }
        }
        return newest;
    }

    /** 该用户已付清、desc 以 prefix 开头的订单，旧的在前。 */
    static List<JSONObject> paidOrders(JSONObject s, JSONObject user, String prefix) {
        List<JSONObject> paid = new ArrayList<>();
        for (Object o : s.getJSONArray("orders")) {
            JSONObject order = (JSONObject) o;
            if (user.getString("userid").equals(order.getString("userid")) && paid(order) && order.getString("desc").startsWith(prefix)) {
                paid.add(order);
            }
        }
        return paid;
    }

    private static boolean paid(JSONObject order) {
        return order != null && "paid".equals(order.getString("status"));
    }

    private static String query(Map<String, String> sorted) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return query.toString();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
