package com.elnenia.charge.activity;

import android.os.Bundle;
import android.view.View;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;

/**
 * 充值记录：后台没有提供充值记录的接口，只显示没有记录
 */
public class RechargeRecordActivity extends BaseActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_record);
        setTitleText("充值记录");
    }

    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }
}
