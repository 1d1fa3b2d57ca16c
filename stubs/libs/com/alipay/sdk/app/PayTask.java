/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a billing service that is not rebuilt:
 * payV2 takes no money and answers as a user who left the payment (resultStatus "6001"), unless a test
 * has set the answer with setResultStatusForTest.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String nextResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Test-only: every later payV2 call answers with this resultStatus ("9000" is paid) until it is
     * set again.
     */
    public static void setResultStatusForTest(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /**
     * orderInfo is the signed order string (key=value pairs joined by &amp;, values URL-encoded);
     * a paid answer's result echoes the order's out_trade_no and total_amount from its biz_content.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        String resultStatus = nextResultStatus;
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("memo", "6001".equals(resultStatus) ? "用户中途取消" : "");
        String result = "";
        if ("9000".equals(resultStatus)) {
            try {
                String biz = Uri.parse("?" + orderInfo).getQueryParameter("biz_content");
                JSONObject order = new JSONObject(biz == null ? "{}" : biz);
                JSONObject response = new JSONObject();
                response.put("code", "10000");
                response.put("msg", "Success");
                response.put("out_trade_no", order.optString("out_trade_no"));
                response.put("total_amount", order.optString("total_amount"));
                // A paid result here holds only the response, while Alipay's result also carries
                // sign and sign_type.
                result = new JSONObject().put("alipay_trade_app_pay_response", response).toString();
            } catch (JSONException e) {
                result = "";
            }
        }
        answer.put("result", result);
        return answer;
    }
}
