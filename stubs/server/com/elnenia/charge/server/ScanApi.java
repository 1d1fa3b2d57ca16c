package com.elnenia.charge.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.elnenia.charge.server.ChargeServer.find;
import static com.elnenia.charge.server.ChargeServer.json;
import static com.elnenia.charge.server.ChargeServer.now;

/**
 * 扫码、开始充电、充电状态、远程开启（社区）、报修、会员卡与月卡详情。
 * 端口 status："1" 空闲、"2" 占用、"3" 升级维护、"4" 损坏；不存在的端口码答 scan_status "5"。
 * 充电记录 status："1" 充电中（开始时间加时长未到）、"2" 完成、"3" 报修、"4" 故障。
 */
final class ScanApi {

    private ScanApi() {
    }

    static void register(final ChargeServer server) {
        server.on("scan/scan", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            JSONObject port = find(s.getJSONArray("ports"), "code", r.get("str"));
            if (port == null) {
                return json("result", "success", "scan_status", "5");
            }
            if (!"1".equals(portStatus(s, port))) {
                return json("result", "success", "scan_status", port.getString("status"));
            }
            JSONObject c = community(s, port);
            JSONObject card = monthCard(user);
            boolean vip = "2".equals(user.getString("vip"));
            String mf;
            if (vip && "4".equals(c.getString("promotion"))) {
                mf = "4";
            } else if (card != null) {
                mf = "3";
            } else if ("1".equals(c.getString("first_free")) && logsOf(s, user).isEmpty()) {
                mf = "1";
            } else {
                mf = vip ? c.getString("promotion") : "0";
            }
            int price = c.getIntValue("price");
            JSONArray reminder = new JSONArray();
            reminder.add(yuan(price) + "元/小时");
            reminder.addAll(c.getJSONArray("reminder"));
            JSONArray times = new JSONArray();
            JSONArray timePrices = new JSONArray();
            for (Object hours : c.getJSONArray("times")) {
                times.add(String.valueOf(hours));
                timePrices.add(json("time", String.valueOf(hours), "price", String.valueOf(Math.round(((Number) hours).doubleValue() * price))));
            }
            String operatorPhone = c.getString("operator_phone");
            return json("result", "success", "scan_status", "1", "scan", port.getString("code"), "num_id", c.getString("code"),
                    "mf", mf, "mc", card == null ? "" : "3", "mf_month_card_id", card == null ? "" : card.getString("ucid"),
                    "mf_describe", s.getJSONObject("mf_describe").getString(mf),
                    "vip", user.getString("vip"), "user_grade", vip ? "1" : "2", "charging_mode", c.getString("charging_mode"),
                    "vip_money", c.getJSONObject("vip").getIntValue("price"),
                    "vip_describe_day", c.getJSONObject("vip").getString("describe_day"),
                    "operator", operatorPhone.isEmpty() ? "0" : "1", "operator_phone", operatorPhone,
                    "avatar_url", server.img("avatar-" + user.getString("userid")),
                    "reminder", reminder, "time_list", times, "time_price_arr", timePrices,
                    "support_month_card", card == null ? c.getString("support_month_card") : "0",
                    "month_card_describe", c.getJSONObject("month_card").getString("describe"),
                    "members_limit", String.valueOf(c.getIntValue("members_limit")),
                    "referral", json("referral_bonuses", user.getString("referral_bonuses")),
                    "invite_friends", user.getString("invite_friends"));
        });
        // 开始充电：按时长和单价计费，免费（free 1/2，或 4 且不超过3小时）、月卡抵扣时长、
        // 优惠券（6 时长券、5/1 代金）；余额不足答 pay "1"，否则扣费、记一条充电记录、端口转为占用。
        server.on("scan/start", (r, s) -> {
            JSONObject user = server.user(r);
            JSONObject port = find(s.getJSONArray("ports"), "code", r.get("scan"));
            if (user == null || port == null) {
                return json("result", "fail", "msg", "用户或端口不存在");
            }
            int count = logsOf(s, user).size();
            if (!"1".equals(portStatus(s, port))) {
                return json("result", "success", "pay", "0", "code", "404", "flip", user.getString("flip"), "count", count);
            }
            int hours = Integer.parseInt(r.get("time"));
            int price = community(s, port).getIntValue("price");
            int cost = hours * price;
            String free = r.get("free");
            JSONObject card = find(user.getJSONArray("cards"), "ucid", r.get("card_id"));
            JSONObject coupon = find(user.getJSONArray("coupons"), "ucid", r.get("card_id"));
            int cardHours = 0;
            if ("1".equals(free) || "2".equals(free) || ("4".equals(free) && hours <= 3)) {
                cost = 0;
            } else if (card != null) {
                cardHours = Math.min(hours, card.getIntValue("hours_left"));
                cost = (hours - cardHours) * price;
            } else if (coupon != null && "0".equals(coupon.getString("status"))) {
                cost = "6".equals(coupon.getString("card_type"))
                        ? Math.max(0, hours - coupon.getIntValue("time")) * price
                        : Math.max(0, cost - coupon.getIntValue("money"));
            }
            if (user.getIntValue("balance") < cost) {
                return json("result", "success", "pay", "1", "code", "404", "flip", user.getString("flip"), "count", count);
            }
            user.put("balance", user.getIntValue("balance") - cost);
            if (card != null) {
                card.put("hours_left", card.getIntValue("hours_left") - cardHours);
            } else if (coupon != null && cost < hours * price) {
                coupon.put("status", "1");
            }
            JSONArray logs = s.getJSONArray("logs");
            String logId = "L" + (1001 + logs.size());
            logs.add(json("user_log_id", logId, "userid", user.getString("userid"), "scan", port.getString("code"),
                    "start_time", now("yyyy-MM-dd HH:mm:ss"), "time", String.valueOf(hours), "money", String.valueOf(cost),
                    "unit_price", price, "status", "1", "ifrepair", "0", "power", "",
                    "free", free, "card_id", r.get("card_id"), "coupon", r.get("coupon")));
            port.put("status", "2");
            return json("result", "success", "pay", "0", "code", "200", "user_log_id", logId,
                    "flip", user.getString("flip"), "count", count + 1);
        });
        server.on("scan/charge_standard", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            user.put("flip", r.get("flip"));
            return json("result", "success", "flip", r.get("flip"));
        });
        // 充电中页面：该用户在此端口（未给端口时任一端口）最新一条记录的剩余秒数和时长
        server.on("login/user_status_info", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null) {
                return json("result", "fail", "msg", "用户不存在");
            }
            JSONObject log = null;
            for (JSONObject each : logsOf(s, user)) {
                if (r.get("scan").isEmpty() || r.get("scan").equals(each.getString("scan"))) {
                    log = each;
                }
            }
            JSONObject c = log == null ? find(s.getJSONArray("communities"), "code", user.getString("community"))
                    : community(s, find(s.getJSONArray("ports"), "code", log.getString("scan")));
            return json("result", "success", "vip", user.getString("vip"),
                    "charging_mode", c == null ? "1" : c.getString("charging_mode"),
                    "member_money", c == null ? "0" : c.getJSONObject("vip").getString("price"),
                    "lefttime", String.valueOf(log == null ? 0 : secondsLeft(log)),
                    "time", log == null ? "1" : log.getString("time"));
        });
        server.on("scan/get_community", (r, s) -> {
            JSONObject c = find(s.getJSONArray("communities"), "code", r.get("code"));
            if (c == null) {
                return json("errCode", "404", "msg", "社区编号不存在");
            }
            JSONArray list = new JSONArray();
            for (Object o : s.getJSONArray("ports")) {
                JSONObject port = (JSONObject) o;
                if (c.getString("code").equals(port.getString("community"))) {
                    list.add(json("community", c.getString("name") + " " + port.getString("name"), "scan", port.getString("code")));
                }
            }
            return json("errCode", "200", "list", list);
        });
        server.on("scan/verify_port", (r, s) -> {
            JSONObject port = find(s.getJSONArray("ports"), "code", r.get("equipment"));
            return port == null ? json("result", "fail", "msg", "端口不存在")
                    : json("result", "success", "community", community(s, port).getString("name"));
        });
        server.on("scan/repair_sms", (r, s) -> LoginApi.sendSms(s, r.get("phone")));
        // 报修：校验短信验证码；按充电记录（user_log_id）或端口号（equipment）找到端口，记为损坏
        server.on("scan/repair", (r, s) -> {
            String phone = r.get("phone");
            JSONObject sms = s.getJSONObject("sms").getJSONObject(phone);
            if (sms == null || !sms.getString("code").equals(r.get("identifying_code"))) {
                return json("result", "fail", "msg", "验证码错误");
            }
            JSONObject log = find(s.getJSONArray("logs"), "user_log_id", r.get("user_log_id"));
            JSONObject port = find(s.getJSONArray("ports"), "code", log == null ? r.get("equipment") : log.getString("scan"));
            if (port == null) {
                return json("result", "fail", "msg", "端口不存在");
            }
            if (log != null) {
                log.put("status", "3");
                log.put("ifrepair", "1");
            }
            port.put("status", "4");
            s.getJSONObject("sms").remove(phone);
            JSONObject user = server.user(r);
            s.getJSONArray("repairs").add(json("userid", user == null ? "" : user.getString("userid"), "phone", phone,
                    "scan", port.getString("code"), "user_log_id", r.get("user_log_id"), "bright", r.get("bright"),
                    "text", r.get("textarea") + r.get("text"), "community", r.get("community"),
                    "lng", r.get("lng"), "lat", r.get("lat"), "time", now("yyyy-MM-dd HH:mm:ss")));
            return json("result", "success", "msg", "报修成功");
        });
        server.on("login/tuisong", (r, s) -> {
            s.getJSONArray("pushes").add(json("unionid", r.get("unionId"), "scan", r.get("scan"), "bright", r.get("bright")));
            return json("result", "success");
        });
        server.on("scan/vip_detail", (r, s) -> {
            JSONObject c = find(s.getJSONArray("communities"), "code", r.get("scan"));
            if (c == null) {
                return json("code", "0", "msg", "社区不存在");
            }
            JSONObject vip = c.getJSONObject("vip");
            return json("code", "1", "price", vip.getIntValue("price"), "charging_mode", c.getString("charging_mode"),
                    "effective_date", now("yyyy.MM.dd") + "-" + vipEnd(),
                    "key_point", vip.getString("key_point"),
                    "descript_one_1", vip.getString("descript_one_1"), "descript_one_2", vip.getString("descript_one_2"),
                    "descript_two_1", vip.getString("descript_two_1"), "descript_two_2", vip.getString("descript_two_2"),
                    "descript_three_1", vip.getString("descript_three_1"), "descript_three_2", vip.getString("descript_three_2"));
        });
        server.on("scan/cardDetail", (r, s) -> {
            JSONObject c = find(s.getJSONArray("communities"), "code", r.get("num_id"));
            if (c == null) {
                return json("result", "fail", "msg", "社区不存在");
            }
            return json("result", "success", "card_money", c.getJSONObject("month_card").getIntValue("money"),
                    "card_limit_time", c.getJSONObject("month_card").getString("limit_time"),
                    "card_begin_time", now("yyyy.MM.dd"), "card_end_time", monthCardEnd());
        });
    }

    static JSONObject community(JSONObject store, JSONObject port) {
        return find(store.getJSONArray("communities"), "code", port.getString("community"));
    }

    /** 占用的端口在其最新一条充电记录结束后空闲下来。 */
    static String portStatus(JSONObject store, JSONObject port) {
        if ("2".equals(port.getString("status"))) {
            JSONObject newest = null;
            for (Object o : store.getJSONArray("logs")) {
                if (port.getString("code").equals(((JSONObject) o).getString("scan"))) {
                    newest = (JSONObject) o;
                }
            }
            if (newest != null && !"1".equals(status(newest))) {
                port.put("status", "1");
            }
        }
        return port.getString("status");
    }

    /** 该用户的充电记录，旧的在前。 */
    static List<JSONObject> logsOf(JSONObject store, JSONObject user) {
        List<JSONObject> logs = new ArrayList<>();
        for (Object o : store.getJSONArray("logs")) {
            if (user.getString("userid").equals(((JSONObject) o).getString("userid"))) {
                logs.add((JSONObject) o);
            }
        }
        return logs;
    }

    /** 记录的状态；充电中的记录过了时长即为完成 "2"。 */
    static String status(JSONObject log) {
        return "1".equals(log.getString("status")) && secondsLeft(log) == 0 ? "2" : log.getString("status");
    }

    static long secondsLeft(JSONObject log) {
        if (!"1".equals(log.getString("status"))) {
            return 0;
        }
        try {
            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(log.getString("start_time")).getTime();
            long end = start + log.getIntValue("time") * 3600_000L;
            return Math.max(0, (end - System.currentTimeMillis()) / 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** 月卡中还有时长的第一张，或 null。 */
    static JSONObject monthCard(JSONObject user) {
        for (Object o : user.getJSONArray("cards")) {
            if (((JSONObject) o).getIntValue("hours_left") > 0) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** 今天开通的会员到期日：一年后。 */
    static String vipEnd() {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        return new SimpleDateFormat("yyyy.MM.dd").format(end.getTime());
    }

    /** 今天买的月卡到期日：一个月后的前一天。 */
    static String monthCardEnd() {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("yyyy.MM.dd").format(end.getTime());
    }

    /** 分 → 元，两位小数。 */
    static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
