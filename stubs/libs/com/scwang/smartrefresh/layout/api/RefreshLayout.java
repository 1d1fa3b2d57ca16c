/*
 * Stand-in for SmartRefreshLayout's RefreshLayout (com.scwang.smartrefresh.layout.api): the layout as
 * the default creators see it.
 */
package com.scwang.smartrefresh.layout.api;

/**
 * The library's interface declares many more methods.
 */
public interface RefreshLayout {

    /** 设置主题颜色（颜色资源 id）：背景色在前，文字与图标色在后 */
    RefreshLayout setPrimaryColorsId(int... primaryColorId);
}
