/*
 * Dialog themed with R.style.MyDialog holding dialog_integral; this class sets no click listeners,
 * and showDialog only calls show.
 */
package com.elnenia.charge.ui;

import android.app.Dialog;
import android.content.Context;

import com.elnenia.charge.R;

/**
 * 积分奖励提示：邀请好友的积分已到账，tv_integral_read（我知道了）关闭
 */
public class IntegralDialog extends Dialog {

    public IntegralDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_integral);
    }

    public void showDialog() {
        show();
    }
}
