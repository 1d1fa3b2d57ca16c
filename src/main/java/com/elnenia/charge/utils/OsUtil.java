/*
 * Detects MIUI by reading a system property through reflection, and Flyme by checking
 * Build.DISPLAY.
 */
package com.elnenia.charge.utils;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * 识别小米 MIUI 和魅族 Flyme 系统
 */
public class OsUtil {

    public static boolean isMIUI() {
        // An unset property comes back empty, and any reflection failure returns null; both count
        // as empty, so either gives false.
        return !StringHelper.isEmpty(systemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isFlyme() {
        // The match ignores case and looks anywhere in the display string.
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    private static String systemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
