package com.elnenia.charge.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.elnenia.charge.server.ChargeServer.find;
import static com.elnenia.charge.server.ChargeServer.json;

/**
 * 登录、绑定手机、版本、协议文本，以及微信登录的两个接口（/sns/…，微信服务的简单替身）。
 * 短信验证码为手机号的后四位，记在 store.sms 里，同一号码发送满 5 次后答 code "4"。
 */
final class LoginApi {

    private LoginApi() {
    }

    static void register(final ChargeServer server) {
        server.on("login/bindphonestatus", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null || user.getString("phone").isEmpty()) {
                return json("code", "2", "msg", "未绑定手机");
            }
            return json("code", "1", "uphone", user.getString("phone"), "userid", user.getString("userid"),
                    "display_cartap", user.getString("display_cartap"),
                    "join_buy_car", CarApi.joined(s, user) ? "2" : "1");
        });
        server.on("login/smsbindphone", (r, s) -> sendSms(s, r.get("phone")));
        server.on("login/bindphone", (r, s) -> {
            JSONObject user = server.user(r);
            String phone = r.get("phone");
            JSONObject sms = s.getJSONObject("sms").getJSONObject(phone);
            JSONObject owner = find(s.getJSONArray("users"), "phone", phone);
            if (sms == null || !sms.getString("code").equals(r.get("code"))) {
                return json("result", "fail", "data", json("msg", "验证码错误"));
            }
            if (owner != null && owner != user) {
                return json("result", "fail", "data", json("msg", "该手机号已绑定其他账号"));
            }
            if (user == null) {// 未登录：以手机号注册新用户（RegisterActivity）
                user = JSON.parseObject(s.getJSONObject("new_user").toJSONString());
                user.put("userid", "u" + (1001 + s.getJSONArray("users").size()));
                s.getJSONArray("users").add(user);
            }
            user.put("phone", phone);
            s.getJSONObject("sms").remove(phone);
            return json("result", "success", "userid", user.getString("userid"), "data", json("msg", "绑定成功"));
        });
        server.on("login/unbindphone", (r, s) -> {
            JSONObject user = server.user(r);
            if (user == null || user.getString("phone").isEmpty()) {
                return json("result", "fail", "msg", "未绑定手机");
            }
            user.put("phone", "");
            return json("result", "success", "msg", "解绑成功");
        });
        server.on("login/weixinlogin", (r, s) -> {
            JSONObject info = JSON.parseObject(r.get("info"));
            if (info == null || info.getString("unionid") == null) {
                return json("result", "fail", "msg", "微信信息不全");
            }
            JSONArray users = s.getJSONArray("users");
            JSONObject user = find(users, "unionid", info.getString("unionid"));
            if (user == null) {
                user = find(users, "openid", info.getString("openid"));
            }
            boolean created = user == null;
            if (created) {
                user = JSON.parseObject(s.getJSONObject("new_user").toJSONString());
                user.put("userid", "u" + (1001 + users.size()));
                user.put("nickname", info.getString("nickname"));
                users.add(user);
            }
            user.put("unionid", info.getString("unionid"));
            user.put("openid", info.getString("openid"));
            return json("result", "success", "data", json("code", created ? "2" : "1",
                    "msg", created ? "注册成功" : "登录成功", "identification", user.getString("userid")));
        });
        // 微信 OAuth：code X 换得 token-X、openid-X、unionid-X（种子用户 alice 的 code 为 "alice"）
        server.on("sns/oauth2/access_token", (r, s) -> {
            // Any non-empty code is accepted here, and the token, openid and unionid are built
            // from it by prefixing. WeChat instead rejects codes it did not issue to the app and
            // returns opaque values tied to the signed-in account.
            String code = r.get("code");
            if (code.isEmpty()) {
                return json("errcode", 40029, "errmsg", "invalid code");
            }
            return json("access_token", "token-" + code, "expires_in", 7200, "refresh_token", "refresh-" + code,
                    "openid", "openid-" + code, "scope", "snsapi_userinfo", "unionid", "unionid-" + code);
        });
        server.on("sns/userinfo", (r, s) -> {
            String token = r.get("access_token");
            // A token passes only the shape check here: it must start with "token-" and match the
            // openid. WeChat instead checks tokens against the ones it issued. Sex, language and
            // location are fixed for every caller, where WeChat returns the authorised account's
            // own profile.
            if (!token.startsWith("token-") || !r.get("openid").equals("openid-" + token.substring(6))) {
                return json("errcode", 40001, "errmsg", "invalid credential");
            }
            String code = token.substring(6);
            JSONObject user = find(s.getJSONArray("users"), "openid", r.get("openid"));
            return json("openid", r.get("openid"), "nickname", user == null ? "微信用户" + code : user.getString("nickname"),
                    "sex", 1, "language", "zh_CN", "city", "杭州", "province", "浙江", "country", "中国",
                    "headimgurl", server.img("avatar-" + code), "privilege", new JSONArray(),
                    "unionid", user == null ? "unionid-" + code : user.getString("unionid"));
        });
        server.on("login/checkversion", (r, s) -> {
            JSONObject newest = s.getJSONObject("version");
            if (newest.getIntValue("code") > Integer.parseInt("0" + r.get("versioncode"))) {
                return json("code", "2", "versionname", newest.getString("name"), "url", server.url() + "/file/app-release.apk");
            }
            return json("code", "1", "versionname", newest.getString("name"), "url", "");
        });
        for (final String[] text : new String[][]{{"login/statement", "statement"},
                {"scan/month_agreement", "month_agreement"}, {"scan/vip_agreement", "vip_agreement"}}) {
            server.on(text[0], (r, s) -> json("result", "success", "data", s.getJSONObject("texts").getString(text[1])));
        }
    }

    /** 发送验证码：非法号码答 code "2"，频次过高答 code "4"。 */
    static JSONObject sendSms(JSONObject store, String phone) {
        if (!phone.matches("1\\d{10}")) {
            return json("result", "fail", "data", json("code", "2", "msg", "非法手机号码"));
        }
        JSONObject sms = store.getJSONObject("sms").getJSONObject(phone);
        int sent = sms == null ? 0 : sms.getIntValue("sent");
        if (sent >= 5) {
            return json("result", "fail", "data", json("code", "4", "msg", "发送短信频次过高,明天再试"));
        }
        store.getJSONObject("sms").put(phone, json("code", phone.substring(7), "sent", sent + 1));
        return json("result", "success", "data", json("code", "1", "msg", "验证码已发送至" + phone));
    }
}
