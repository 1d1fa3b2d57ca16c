/*
 * Login screen that only allows WeChat sign-in after the user ticks a user-agreement check box.
 * agreeState holds the box state, 1 for unchecked and 2 for checked. Each tap on the box flips
 * that state together with the box icon and the WeChat button background. The activity itself
 * handles clicks on the register link and the WeChat button, and the help text opens
 * MonthTextActivity with flag "login".
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.ToastUtil;

/**
 * APP登录页面
 */

public class LoginActivity extends BaseActivity2 implements View.OnClickListener{

    // region 声明变量
    private ImageView agreementCheck;
    // 是否勾选用户协议状态（1：没有‘打钩’;2：有‘打钩’）
    private int agreeState = 1;
    private TextView registerLoginText;
    private RelativeLayout wechatLoginLayout;
    private TextView helpText;
    // endregion
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        //region------------实例化控件---------------------
        initViews();
        //endregion-----------------------------------------
    }


    private void initViews() {
        //region------------实例化----------------------
        getNavbar().setVisibility(View.GONE);
        helpText = (TextView)findViewById(R.id.low);
        agreementCheck = (ImageView)findViewById(R.id.click);
        wechatLoginLayout = (RelativeLayout) findViewById(R.id.rl_wechat_login);
        registerLoginText = (TextView) findViewById(R.id.tv_register_login);
        registerLoginText.setOnClickListener(this);
        wechatLoginLayout.setOnClickListener(this);
        // Starts with the greyed background to match the initial agreeState of 1; the check-box
        // handler swaps it each time the box changes.
        wechatLoginLayout.setBackgroundResource(R.drawable.login_bt_bg_g);
        //endregion---------------------------------


        //region--------------监听----------------------------
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The "login" flag value is what separates this launch from the "vip" one that
                // MemberCardActivity sends to the same activity.
                bundle.putString("flag", "login");
                openActivity(MonthTextActivity.class, bundle);
            }
        });

        agreementCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a state of 2 goes back to 1 with the off icon and grey button; any other
                // value becomes 2 with the on icon and active button.
                if(agreeState == 2){
                    agreementCheck.setBackgroundResource(R.mipmap.login_off);
                    wechatLoginLayout.setBackgroundResource(R.drawable.login_bt_bg_g);
                    agreeState = 1;
                }else{
                    agreementCheck.setBackgroundResource(R.mipmap.login_on);
                    wechatLoginLayout.setBackgroundResource(R.drawable.login_bt_bg);
                    agreeState = 2;
                }
            }
        });
        //endregion--------------------------------------------
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id for the two views registered with this listener in initViews; any
        // other id does nothing.
        switch (v.getId()) {
            case R.id.tv_register_login :
                // 注册
                openActivity(RegisterActivity.class);
                break;
            case R.id.rl_wechat_login :
                // While the box is unchecked (agreeState 1), the tap only shows a toast and no
                // WeChat call is made.
                if(agreeState == 1){
                    ToastUtil.showToast("请先确认阅读用户协议！");
                }else{
                    // 微信登录
                    showLoadingDialog("正在微信登录");
                    // 通过WXAPIFactory工厂，获取IWXAPI的实例
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
                    // 将应用的appid注册到微信
                    wxApi.registerApp("YOUR_WECHAT_APP_ID");
                    // 检测手机是否安装微信
                    if (!wxApi.isWXAppInstalled()) {
                        ToastUtil.showToast("您还未安装微信客户端");
                        return;
                    }
                    // Builds an auth request for the snsapi_userinfo scope; the fixed state string
                    // goes out with the request so the reply can be matched to it.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "diandi_wx_login";
                    // sendReq hands the request to the WeChat client; the login result does not
                    // come back into this method.
                    wxApi.sendReq(req);
                }
                break;
            default:
                break;
        }
    }
}
