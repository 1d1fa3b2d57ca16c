package com.elnenia.charge.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.elnenia.charge.server.ChargeServer.find;
import static com.elnenia.charge.server.ChargeServer.json;
import static com.elnenia.charge.server.ChargeServer.now;

/**
 * 充电记录（按月、分页）、卡包（月卡 k、会员卡 v、优惠券 q，had 是否买过卡）、钱包及其充值记录，以及付清的订单买到的。金额都以分计。
 */
final class MoneyApi {

    static final int PAGE_SIZE = 10;

    private MoneyApi() {
    }

    static void register(final ChargeServer server) {
        // time 为 "yyyy-MM" 时只列该月，为空时列全部；page_index 为空时不分页。按开始时间，新的在前。
        // ChargeRecordActivity 读 list/page_size/total/page_index，ExpenseRecordActivity 读 data。
        server.on("money/user_log_list", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            List<JSONObject> month = new ArrayList<>();
            for (JSONObject log : ScanApi.logsOf(s, user)) {
                if (log.getString("start_time").startsWith(r.get("time"))) {
                    month.add(log);
                }
            }
            Collections.sort(month, (a, b) -> b.getString("start_time").compareTo(a.getString("start_time")));
            int from = 0;
            int to = month.size();
            if (!r.get("page_index").isEmpty()) {
                from = Math.min(to, (Integer.parseInt(r.get("page_index")) - 1) * PAGE_SIZE);
                to = Math.min(to, from + PAGE_SIZE);
            }
            JSONArray list = new JSONArray();
            for (JSONObject log : month.subList(from, to)) {
                JSONObject port = find(s.getJSONArray("ports"), "code", log.getString("scan"));
                int unit = log.getIntValue("unit_price");
                String status = ScanApi.status(log);
                list.add(json("user_log_id", log.getString("user_log_id"), "scan", log.getString("scan"),
                        "erweima", log.getString("scan"), "start_time", log.getString("start_time"),
                        "time", log.getString("time"), "money", log.getString("money"), "status", status,
                        "userlog_status", "1".equals(status) ? "1" : "2",
                        "userlog_lefttime", String.valueOf(ScanApi.secondsLeft(log)), "ifrepair", log.getString("ifrepair"),
                        "unit_price", ScanApi.yuan(unit) + "元/小时",
                        "price_all", ScanApi.yuan(unit * log.getIntValue("time")),
                        "power_description", log.getString("power"),
                        "power_billing", ScanApi.community(s, port).getString("charging_mode")));
            }
            return json("result", "success", "page_index", r.get("page_index"), "page_size", PAGE_SIZE,
                    "total", month.size(), "list", list, "data", list);
        });
        server.on("money/getusercard", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            // had："1" 该用户已付过一笔买卡订单（desc "1@买卡@卡号"），买卡页不再给首购价
            String had = PayApi.paidOrders(s, user, "1@买卡@").isEmpty() ? "0" : "1";
            return json("result", "success", "had", had, "user_cards_k", user.getJSONArray("cards"),
                    "user_cards_v", user.getJSONArray("vip_cards"), "user_cards_q", user.getJSONArray("coupons"));
        });
        // 钱包充值记录：该用户付清的充值订单（RechargeActivity 的 desc "3@…"），新的在前
        server.on("money/recharge_log_list", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            JSONArray data = new JSONArray();
            for (JSONObject order : PayApi.paidOrders(s, user, "3@")) {
                data.add(0, json("money", order.getString("money"), "time", order.getString("paid_time")));
            }
            return json("result", "success", "data", data);
        });
        server.on("money/wallet", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            JSONObject c = find(s.getJSONArray("communities"), "code", user.getString("community"));
            boolean vip = "2".equals(user.getString("vip"));
            JSONArray active = new JSONArray();
            for (Object o : s.getJSONArray("banners")) {
                JSONObject banner = (JSONObject) o;
                active.add(json("img", server.img(banner.getString("img")), "uid", banner.getString("uid")));
            }
            return json("result", "success", "nickName", user.getString("nickname"), "vip", user.getString("vip"),
                    "avatarUrl", server.img("avatar-" + user.getString("userid")),
                    "charging_mode", c == null ? "1" : c.getString("charging_mode"),
                    "money", String.valueOf(user.getIntValue("balance")), "currency", String.valueOf(user.getIntValue("currency")),
                    "integration", String.valueOf(user.getIntValue("points")),
                    "vip_describe", vip && c != null ? c.getJSONObject("vip").getString("vip_describe") : "",
                    "sat_free", vip && c != null ? c.getJSONObject("vip").getString("sat_free") : "",
                    "active", active);
        });
    }

    /**
     * 付清的订单带来的：钱包充值（"3@"）加进余额；会员（"2@"）成为会员一年；月卡（"5@"）按所属社区的月卡、
     * 买卡（"1@买卡@卡号"）按那张卡，各加一张卡，自今日起一个月。
     */
    static void bought(JSONObject s, JSONObject order) {
        JSONObject user = find(s.getJSONArray("users"), "userid", order.getString("userid"));
        String desc = order.getString("desc");
        String money = order.getString("money");
        if (desc.startsWith("3@")) {
            user.put("balance", user.getLongValue("balance") + order.getLongValue("money"));
        } else if (desc.startsWith("2@")) {
            user.put("vip", "2");
            user.getJSONArray("vip_cards").add(json("money", money, "start_date", now("yyyy.MM.dd"), "end_date", ScanApi.vipEnd()));
        } else if (desc.startsWith("5@") || desc.startsWith("1@买卡@")) {
            JSONArray cards = user.getJSONArray("cards");
            JSONObject card;
            if (desc.startsWith("5@")) {
                JSONObject month = find(s.getJSONArray("communities"), "code", user.getString("community")).getJSONObject("month_card");
                card = json("card_type", "1", "applet_time", "每月可充电" + month.getString("limit_time") + "小时",
                        "description_c", month.getString("describe"), "money", money, "uprice", money, "hours_left", month.getIntValue("limit_time"));
            } else {
                card = (JSONObject) find(cards, "ucid", desc.substring("1@买卡@".length())).clone();
            }
            card.put("ucid", "k" + (cards.size() + 1));
            card.put("start_date", now("yyyy.MM.dd"));
            card.put("end_date", ScanApi.monthCardEnd());
            cards.add(card);
        }
    }
}
