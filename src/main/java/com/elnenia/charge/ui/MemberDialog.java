/*
 * Dialog themed with R.style.MyDialog holding dialog_member; no text or click listeners are set
 * here, and showDialog only calls show.
 */
package com.elnenia.charge.ui;

import android.app.Dialog;
import android.content.Context;

import com.elnenia.charge.R;

/**
 * 加入会员弹窗：member_iv 去会员卡页，member_iv_off 关闭；info4 价格，free 会员说明，limit 剩余名额，model 费率说明
 */
public class MemberDialog extends Dialog {

    public MemberDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_member);
    }

    public void showDialog() {
        show();
    }
}
