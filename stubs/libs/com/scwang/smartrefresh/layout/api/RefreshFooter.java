/*
 * Stand-in for SmartRefreshLayout's RefreshFooter (com.scwang.smartrefresh.layout.api): a pull-up
 * footer view.
 */
package com.scwang.smartrefresh.layout.api;

/**
 * Empty here; the library's declares view callbacks.
 */
public interface RefreshFooter {
}
