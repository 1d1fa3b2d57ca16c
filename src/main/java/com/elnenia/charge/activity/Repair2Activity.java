/*
 * Collects a repair report for a charging port: port number, community, fault description, phone,
 * an SMS verification code and the device location. An eight-character port number triggers a
 * server check, and its outcome is kept in portStatus. Submit refuses to send while that flag is
 * "1". Requesting a code posts the phone number and starts a 60-second countdown on the code
 * button, which the SMS reply or a failure can stop early. A successful submission returns result
 * code 1, with extra "result" set to "7", and closes the screen.
 */
package com.elnenia.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.map.geolocation.TencentLocation;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.DemoLocationSource;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Repair2Activity extends BaseActivity2{
    private EditText equipmentEdit,communityEdit,reasonEdit,phoneEdit,codeEdit;
    private RelativeLayout submitLayout;
    private TextView getCodeButton;
    private String phoneNumber;
    // "1" while the entered port number is known to be invalid
    private String portStatus="0";
    private String identifyingCode;
    private String equipmentNo;
    private String community;
    private String phone;
    private String description;
    private TimeCount timeCount;
    private double latitude;
    private double longitude;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair2);
        // The timer ticks once a second for 60 seconds. The code button counts down and stays
        // unclickable until onFinish restores it.
        timeCount=new TimeCount(60000,1000);
        initViews();
        // Location is requested at creation so coordinates are usually ready before submit.
        // latitude and longitude stay 0.0 until the first fix arrives.
        startLocation();

    }

    private void initViews(){
        setTitleText(R.string.text_title_repair);
        equipmentEdit=(EditText)findViewById(R.id.editText2);
        communityEdit=(EditText)findViewById(R.id.editText3);
        reasonEdit=(EditText)findViewById(R.id.et_reason_description);
        phoneEdit=(EditText)findViewById(R.id.et_repair_phone);
        submitLayout=(RelativeLayout)findViewById(R.id.rl_submit_repair);
        getCodeButton=(TextView)findViewById(R.id.tv_get_code);
        codeEdit=(EditText)findViewById(R.id.et_repair_code);
        getCodeButton.setOnClickListener(this);
        submitLayout.setOnClickListener(this);
        // afterTextChanged checks the length after every edit. Any edit that leaves exactly eight
        // characters sends a new verification request, so deleting a ninth character back to eight
        // verifies again.
        equipmentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText=s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            private CharSequence previousText;
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() ==8){
                    verifyPort();
                }

            }
        });
    }

    private void startLocation(){
        DemoLocationSource.getInstance().requestLocation(this, new DemoLocationSource.OnLoactinCall() {
            @Override
            public void onLocation(TencentLocation location) {
                // Each fix overwrites the stored coordinates, so submitRepair sends whatever fix
                // arrived last.
                latitude=location.getLatitude();
                longitude=location.getLongitude();
            }
        });

    }
    public void onClick(View v) {
        // super.onClick runs first so the base activity still handles its own clicks before the
        // ids below are checked.
        super.onClick(v);
        switch (v.getId()){
            case R.id.rl_submit_repair:
                // Location is requested again, but the callback is asynchronous. submitRepair
                // below therefore uses the coordinates stored before this click.
                startLocation();
                description=reasonEdit.getText().toString().trim();
                phone=phoneEdit.getText().toString().trim();
                // Unlike description and phone, these three are not trimmed. Surrounding spaces
                // reach the server and count toward the eight-character port length.
                identifyingCode=codeEdit.getText().toString();
                 equipmentNo=equipmentEdit.getText().toString();
                community=communityEdit.getText().toString();
                // The three port checks each set portStatus to "1". Only a success reply in
                // verifyPort clears it. For example, "1234567" sets the flag, and typing an eighth
                // character triggers verifyPort, which must succeed before submit is accepted.
                if (StringHelper.isEmpty(equipmentNo)){
                    ToastUtil.showToast("请输入正确端口号");
                    portStatus="1";
                    return;
                }
                if ("1".equals(portStatus) ){
                    ToastUtil.showToast("请输入正确端口号");
                    portStatus="1";
                    return;
                }
                if (equipmentNo.length()!=8){
                    ToastUtil.showToast("请输入正确端口号");
                    portStatus="1";
                    return;
                }
                if (StringHelper.isEmpty(community)){
                    ToastUtil.showToast("请输入正确社区名称");
                    return;
                }
                if (StringHelper.isEmpty(description)){
                    ToastUtil.showToast("请描述具体故障");
                    return;
                }
                if (StringHelper.isEmpty(identifyingCode)){
                    ToastUtil.showToast("请输入您收到的验证码");
                    return;
                }
                // Only phone numbers shorter than 11 characters are rejected, so "1380013800"
                // fails while a 12-character entry passes.
                if (StringHelper.isEmpty(phone) || phone.length()<11){
                    ToastUtil.showToast("请输入正确的电话");
                    return;
                }
                submitRepair();
                break;
            case R.id.tv_get_code:
                // The countdown starts as soon as the request is sent, not when the reply arrives.
                // The SMS callbacks cancel it on the outcomes they handle.
                phoneNumber= phoneEdit.getText().toString();
                if (StringHelper.isEmpty(phoneNumber)){
                    ToastUtil.showToast("请输入手机号码");
                }else {
                    requestSmsCode(phoneNumber);
                    timeCount.start();
                }
                break;
        }
    }

    /**
     * The port is read from the edit box when the call is made. The flag is updated inside
     * runOnUiThread, so portStatus is only written on the main thread. A JSON parse error leaves
     * the flag as it was.
     */
    private void verifyPort(){
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("equipment",equipmentEdit.getText().toString());
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/scan/verify_port", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String resultJson = response.body().string();
                Log.i("code27",resultJson+"-----------------校验二维码------------------");
                try {
                    JSONObject jsonObject=new JSONObject(resultJson);
                    String result=jsonObject.getString("result");
                    if ("success".equals(result)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("端口号正确！");
                                portStatus="0";
                            }
                        });

                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("端口不存在！");
                                portStatus="1";
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * user_log_id is always sent as an empty string. On success the server's "msg" is shown and
     * the button is reset at once. Error codes "2" and "4" also reset it, and any other code
     * leaves the countdown running.
     */
    private void requestSmsCode(final String number){
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("phone",number);
        params.put("user_log_id","");
        params.put("userid_locked", getPreferenceString("settings","userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/scan/repair_sms", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String resultJson = response.body().string();
                Log.i("code27",resultJson+"-----------------短信------------------");
                try {
                    JSONObject jsonObject=new JSONObject(resultJson);
                    String result=jsonObject.getString("result");
                    if (result.equals("success")){
                        JSONObject data=jsonObject.getJSONObject("data");
                        final String msg=data.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(msg);
                                timeCount.cancel();
                                getCodeButton.setText("获取验证码");
                                getCodeButton.setEnabled(true);
                                getCodeButton.setClickable(true);
                            }
                        });

                    }else {
                        JSONObject data=jsonObject.getJSONObject("data");
                        final String code=data.getString("code");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (code.equals("2")){
                                    ToastUtil.showToast("非法手机号码");
                                    timeCount.cancel();
                                    getCodeButton.setText("重新获取");
                                    getCodeButton.setEnabled(true);
                                    getCodeButton.setClickable(true);
                                }
                                if (code.equals("4")){
                                    ToastUtil.showToast("发送短信频次过高,明天再试");
                                    timeCount.cancel();
                                    getCodeButton.setText("重新获取");
                                    getCodeButton.setEnabled(true);
                                    getCodeButton.setClickable(true);
                                }


                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // cancel() on a CountDownTimer does not call onFinish. onFinish is therefore called
            // directly to restore the button's label and clickability.
            @Override
            public void onFailure(Call call, IOException e) {
                showShortToast("获取验证码失败,请重新尝试...");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeCount.cancel();
                        timeCount.onFinish();
                    }
                });
            }
        });

    }

    /**
     * TimeCount is an inner class, so it can reach getCodeButton. onTick blocks clicks and shows
     * the remaining whole seconds, for example 59000 ms gives "59秒". onFinish re-enables the
     * button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCodeButton.setClickable(false);
            getCodeButton.setText(millisUntilFinished / 1000 + "秒");

        }

        @Override
        public void onFinish(){
            getCodeButton.setText("重新获取");
            getCodeButton.setEnabled(true);
            getCodeButton.setClickable(true);

        }


    }
    /**
     * Every value comes from fields set in onClick, except the locked user id, which is read from
     * the "settings" preferences. Coordinates are concatenated into strings, so a missing fix is
     * sent as "0.0". A null value would make ConcurrentSkipListMap throw NullPointerException.
     */
    private void submitRepair(){
        showLoadingDialog("正在提交报修");
        NetUtils netUtils=NetUtils.getInstance();
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("phone", phone);
        params.put("textarea","");
        params.put("bright ","");
        params.put("community",community);
        params.put("userid_locked",getPreferenceString("settings","userid_locked"));
        params.put("identifying_code",identifyingCode);
        params.put("equipment",equipmentNo);
        params.put("lng",longitude+"");
        params.put("lat",latitude+"");
        params.put("text",description);
        netUtils.postDataAsync("https://api.service.example/index.php/index2/scan/repair/", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String result = response.body().string();
                Log.i("code27",result+"-----------------------保修结果 -----------------------");
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    String status=jsonObject.getString("result");
                    if (status.equals("success")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("报修成功");
                                Intent dataIntent = new Intent();
                                // The caller receives result code 1 and reads the extra "result",
                                // which is "7" here.
                                dataIntent.putExtra("result", "7");
                                setResult(1, dataIntent);
                                finish();
                            }
                        });

                    }else {
                        // On a non-success reply the server's "msg" is shown. If "msg" is missing,
                        // JSONException is caught and the user sees nothing.
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(msg);
                            }
                        });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only closes the dialog, and the screen stays open so the form
                // can be submitted again.
                dismissLoadingDialog();
            }
        });
    }
    /**
     * finishAc takes a View so a layout's android:onClick attribute can call it. Calling
     * overridePendingTransition right after finish() sets the exit animation.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }
}
