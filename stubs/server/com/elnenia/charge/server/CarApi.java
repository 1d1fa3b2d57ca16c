package com.elnenia.charge.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.elnenia.charge.server.ChargeServer.find;
import static com.elnenia.charge.server.ChargeServer.json;

/**
 * 购车活动：活动规则、车型（价格、颜色及库存、图片、分期方案）、分享、购车进度，以及邀请好友的分享码。
 * 用户付清定金订单（desc "7@…"）即算参与；进度依次为定金、车款订单（desc "8@…"/"9@…"）、store 里该用户的 car_steps。
 */
final class CarApi {

    private CarApi() {
    }

    static void register(final ChargeServer server) {
        server.on("buycar/car_rules", (r, s) -> {
            JSONObject car = s.getJSONObject("car");
            return json("price", String.valueOf(car.getIntValue("deposit")), "img", server.img(car.getString("rules_img")),
                    "list", car.getJSONArray("rules"));
        });
        server.on("buycar/car_detail", (r, s) -> {
            JSONObject car = s.getJSONObject("car");
            JSONArray carImg = new JSONArray();
            for (Object name : car.getJSONArray("car_img")) {
                carImg.add(json("img", server.img((String) name)));
            }
            JSONArray classifyImg = new JSONArray();
            for (Object o : car.getJSONArray("colours")) {
                JSONObject colour = (JSONObject) o;
                classifyImg.add(json("img", server.img(colour.getString("img")), "color", colour.getString("color"),
                        "uid", colour.getString("uid"), "num", colour.getIntValue("num")));
            }
            int price = car.getIntValue("price");
            return json("title", car.getString("title"), "subtitle", car.getString("subtitle"),
                    "price", String.valueOf(price), "foot_price", String.valueOf(car.getIntValue("foot_price")),
                    "tips", car.getString("tips"), "zero_sku", car.getString("zero_sku"),
                    "car_img", carImg, "classify_img", classifyImg,
                    "logisty", plans(car, price), "pick_foot", plans(car, price - car.getIntValue("foot_price")));
        });
        server.on("buycar/share_car_code", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null || !joined(s, user)) {
                return json("code", "1", "msg", "参与购车活动后才能分享");
            }
            JSONObject car = s.getJSONObject("car");
            return json("code", "2", "url", server.img("share-car-" + user.getString("userid")),
                    "top", car.getString("share_top"), "content", car.getJSONArray("share_rules"));
        });
        server.on("buycar/buy_process", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null || !joined(s, user)) {
                return json("code", "1", "msg", "您还没有参与购车活动");
            }
            JSONArray steps = new JSONArray();
            for (JSONObject order : PayApi.paidOrders(s, user, "")) {
                String desc = order.getString("desc");
                String tips = "（¥" + ScanApi.yuan(order.getLongValue("money")) + "）";
                if (desc.startsWith("7@")) {
                    steps.add(0, json("descrip", "已支付定金", "tips", tips, "time", order.getString("paid_time")));
                } else if (desc.startsWith("8@") || desc.startsWith("9@")) {
                    JSONObject colour = find(s.getJSONObject("car").getJSONArray("colours"), "uid", order.getString("color"));
                    steps.add(json("descrip", "已下单" + (colour == null ? "" : "：" + colour.getString("color")),
                            "tips", tips, "time", order.getString("paid_time")));
                }
            }
            steps.addAll(user.getJSONArray("car_steps"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < steps.size() && i < 4; i++) {
                JSONObject step = steps.getJSONObject(i);
                list.add(json("course", String.valueOf(i + 1), "descrip", step.getString("descrip"), "tips", step.getString("tips"),
                        "time", step.getString("time"), "new", i == steps.size() - 1 ? "1" : "0"));
            }
            return json("code", "2", "top", s.getJSONObject("car").getJSONArray("tops").getString(list.size() - 1), "list", list);
        });
        // 花呗分期购车（BicyclePayActivity）：总价（元）、商品名和每个期数的方案
        server.on("login/huabei", (r, s) -> {
            if (server.user(r) == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            JSONObject car = s.getJSONObject("car");
            int price = car.getIntValue("price");
            JSONArray fenqi = new JSONArray();
            for (Object o : car.getJSONArray("plans")) {
                JSONObject plan = (JSONObject) o;
                int n = plan.getIntValue("num");
                fenqi.add(json("qi", String.valueOf(n), "per_price", ScanApi.yuan(price / n),
                        "per_shouxu_price", ScanApi.yuan(fee(price, plan)), "feilv_str", plan.getString("rate") + "%"));
            }
            return json("result", "success", "total_money", ScanApi.yuan(price), "goods_name", car.getString("title"), "fenqi_data", fenqi);
        });
        server.on("login/share_code", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            return json("result", "success", "url", server.img("share-" + user.getString("userid")));
        });
    }

    /** 付清了定金即参与了活动。 */
    static boolean joined(JSONObject store, JSONObject user) {
        return !PayApi.paidOrders(store, user, "7@").isEmpty();
    }

    /** 分期方案：tips 为期数，num 为每期金额，rate 为每期手续费。 */
    private static JSONArray plans(JSONObject car, int total) {
        JSONArray plans = new JSONArray();
        for (Object o : car.getJSONArray("plans")) {
            JSONObject plan = (JSONObject) o;
            int n = plan.getIntValue("num");
            plans.add(json("tips", String.valueOf(n), "num", "¥" + ScanApi.yuan(total / n) + " × " + n + "期",
                    "rate", "手续费 ¥" + ScanApi.yuan(fee(total, plan)) + "/期"));
        }
        return plans;
    }

    /** 每期手续费（分）：总价按该方案费率，分摊到各期。 */
    private static long fee(int total, JSONObject plan) {
        return Math.round(total * plan.getDoubleValue("rate") / 100 / plan.getIntValue("num"));
    }
}
