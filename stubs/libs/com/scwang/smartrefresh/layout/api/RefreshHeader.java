/*
 * Stand-in for SmartRefreshLayout's RefreshHeader (com.scwang.smartrefresh.layout.api): a pull-down
 * header view.
 */
package com.scwang.smartrefresh.layout.api;

/**
 * Empty here; the library's declares view callbacks.
 */
public interface RefreshHeader {
}
