/*
 * Builds the retrieve-password form: phone, verification code and new-password fields, a send-code
 * button, a confirm button, and a pair of eye icons. Clicks are dispatched by view id; the eye
 * icons swap visibility with each other and switch the password field between masked and plain
 * text.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;

/**
 * 找回密码
 */

public class FindPwdActivity extends BaseActivity2 implements View.OnClickListener {

    private EditText phoneText;
    private EditText authCodeText;
    private EditText passwordText;
    private TextView authCodeTV;

    private RelativeLayout findConfirm;// 完成按钮

    /**
     * ivPwdLook and ivPwdClose sit in one spot and one of them is visible at a time; the visible
     * icon reflects whether the password is masked.
     */
    private ImageView ivPwdLook;//查看密码
    private ImageView ivPwdClose;//关闭密码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        initViews();
    }

    private void initViews() {
        setTitleText(R.string.text_title_retrieve);
        phoneText = (EditText) findViewById(R.id.et_find_phone);
        authCodeText = (EditText) findViewById(R.id.et_find_authcode);
        authCodeTV = (TextView) findViewById(R.id.tv_send_authcode);
        passwordText = (EditText) findViewById(R.id.et_set_pwd);
        findConfirm = (RelativeLayout) findViewById(R.id.rl_find_confirm);
        ivPwdLook = (ImageView) findViewById(R.id.iv_pwd_look);
        ivPwdClose = (ImageView) findViewById(R.id.iv_pwd_close);
        findConfirm.setOnClickListener(this);
        ivPwdLook.setOnClickListener(this);
        ivPwdClose.setOnClickListener(this);
        authCodeTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_find_confirm:
                break;
            case R.id.tv_send_authcode:
                break;
            case R.id.iv_pwd_look:
                // Tapping the look icon hides it and shows the close icon, so the next tap reaches
                // the iv_pwd_close case and undoes this.
                ivPwdLook.setVisibility(View.GONE);
                ivPwdClose.setVisibility(View.VISIBLE);
                //密码可见
                passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                break;
            case R.id.iv_pwd_close:
                ivPwdLook.setVisibility(View.VISIBLE);
                ivPwdClose.setVisibility(View.GONE);
                //密码不可见
                passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }
    }

    /**
     * Closes the screen with the left-slide exit animation; its View parameter fits a layout
     * onClick handler.
     */
    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }
}
