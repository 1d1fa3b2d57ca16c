/*
 * Lazily creates one shared helper. For a set-alias request it passes the alias and a
 * caller-chosen sequence number to JPush; every other request is ignored.
 */
package com.elnenia.charge.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送的别名操作
 */
public class TagAliasOperatorHelper {

    public static final int ACTION_SET = 2;
    /** 每次操作的序号，调用方先自增 */
    public static int sequence = 1;
    private static TagAliasOperatorHelper instance;

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }

    /**
     * synchronized so two threads calling at the same time can't create two instances.
     */
    public static synchronized TagAliasOperatorHelper getInstance() {
        if (instance == null) {
            instance = new TagAliasOperatorHelper();
        }
        return instance;
    }

    /**
     * 设置别名（action 为 ACTION_SET 的别名操作）
     */
    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        if (tagAliasBean == null || !tagAliasBean.isAliasAction || tagAliasBean.action != ACTION_SET) {
            return;
        }
        // JPush receives the sequence argument, not the static field.
        JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
    }
}
