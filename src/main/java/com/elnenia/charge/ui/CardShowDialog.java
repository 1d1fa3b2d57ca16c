/*
 * Dialog themed with R.style.MyDialog showing dialog_card_show; this class sets no click
 * listeners, and showDialog simply calls show.
 */
package com.elnenia.charge.ui;

import android.app.Dialog;
import android.content.Context;

import com.elnenia.charge.R;

/**
 * 充电卡特惠弹窗：rl_pop 查看可购的充电卡，iv_close_cardsaile 关闭
 */
public class CardShowDialog extends Dialog {

    public CardShowDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_card_show);
    }

    public void showDialog() {
        show();
    }
}
