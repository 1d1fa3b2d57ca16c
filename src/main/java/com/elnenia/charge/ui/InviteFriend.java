/*
 * Dialog themed with R.style.MyDialog holding dialog_invite_friend; this class sets no click
 * listeners, and showDialog only calls show.
 */
package com.elnenia.charge.ui;

import android.app.Dialog;
import android.content.Context;

import com.elnenia.charge.R;

/**
 * 邀请好友弹窗：invite_iv 去邀请好友页，invite_iv_off 关闭
 */
public class InviteFriend extends Dialog {

    public InviteFriend(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_invite_friend);
    }

    public void showDialog() {
        show();
    }
}
