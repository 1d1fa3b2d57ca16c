/*
 * Static screen size in pixels, shared app-wide; zero until assigned.
 */
package com.elnenia.charge.utils;

public class Constants {
    /** 屏幕宽度（像素），启动页写入 */
    public static int screenWidth;
    /** 屏幕高度（像素），启动页写入 */
    public static int screenHeight;
}
