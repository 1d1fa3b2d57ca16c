/*
 * Dialog themed with R.style.MyDialog that sets dialog_car_show as its content; showDialog only
 * calls show, and no listeners are set here.
 */
package com.elnenia.charge.ui;

import android.app.Dialog;
import android.content.Context;

import com.elnenia.charge.R;

/**
 * 新车预订弹窗：car_iv 点击去购车页，car_iv_off 关闭（点击由调用方设置）
 */
public class CarShowDialog extends Dialog {

    public CarShowDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_car_show);
    }

    public void showDialog() {
        show();
    }
}
