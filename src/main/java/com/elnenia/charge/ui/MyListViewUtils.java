/*
 * ListView with pull-up loading: it listens to its own scrolling, records how far down the visible
 * rows reach, and when scrolling stops at the last data row it shows a footer and calls onLoad.
 * isLoading blocks further calls until the caller invokes loadComplete.
 */
package com.elnenia.charge.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 上拉加载的 ListView：滚动停在最后一行时显示“正在加载...”并调用 onLoad，
 * 直到 loadComplete 前不再重复调用
 */
public class MyListViewUtils extends ListView implements AbsListView.OnScrollListener {

    public interface LoadListener {
        void onLoad();
    }

    private LoadListener loadListener;
    private TextView footer;
    /**
     * This is true from the moment onLoad is called until loadComplete; while it is set, reaching
     * the bottom again does nothing.
     */
    private boolean isLoading;
    private int lastVisibleItem;
    private int lastItem;

    public MyListViewUtils(Context context) {
        this(context, null);
    }

    public MyListViewUtils(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setGravity(Gravity.CENTER);
        footer.setText("正在加载...");
        footer.setVisibility(View.GONE);
        // 提示放在一层 LinearLayout 里：提示隐藏时这一行高度为 0
        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The footer row is added as not selectable, so it cannot be clicked as a list item.
        addFooterView(footerLayout, null, false);
        setOnScrollListener(this);
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * 本次加载结束：隐藏底部提示，允许下一次加载
     */
    public void loadComplete() {
        isLoading = false;
        footer.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is one past the index of the last visible row. For example, with 20 data rows plus
        // the footer (total 21), first 13 and 7 visible give 20, which equals lastItem 20, so row
        // 19 is on screen.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        // 最后一条数据行（底部提示行不算）
        this.lastItem = totalItemCount - getFooterViewsCount();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading starts only when scrolling comes to rest, not during a fling, and only if the
        // last data row was visible at the last scroll callback.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleItem >= lastItem && !isLoading) {
            isLoading = true;
            footer.setVisibility(View.VISIBLE);
            // loadListener is called without a null check, so it must be set before the user can
            // scroll to the bottom.
            loadListener.onLoad();
        }
    }
}
