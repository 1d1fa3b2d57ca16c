/*
 * Dialog themed with R.style.MyDialog holding dialog_month; no click listeners are set here, and
 * showDialog only calls show.
 */
package com.elnenia.charge.ui;

import android.app.Dialog;
import android.content.Context;

import com.elnenia.charge.R;

/**
 * 月卡弹窗：month_iv 去月卡页，month_iv_off 关闭
 */
public class MonthDialog extends Dialog {

    public MonthDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_month);
    }

    public void showDialog() {
        show();
    }
}
