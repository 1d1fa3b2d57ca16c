/*
 * Stand-in for the JPush push service (cn.jpush.android.api), a sign-in bound service that is not
 * rebuilt: init, debug mode and alias calls are recorded; nothing is sent.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static volatile boolean initialized;
    public static volatile boolean debugMode;
    /** The alias last set, and the sequence it was set under. */
    public static volatile String alias;
    public static volatile int aliasSequence;

    public static void init(Context context) {
        initialized = true;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.aliasSequence = sequence;
        JPushInterface.alias = alias;
    }
}
