/*
 * Stand-in for SmartRefreshLayout's ClassicsFooter (com.scwang.smartrefresh.layout.footer): the
 * classic pull-up footer, a progress image beside a line of text.
 */
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

/**
 * Unlike the library's footer, this stub has no arrow image and its text never follows refresh
 * state.
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    protected ImageView mProgressView;
    protected TextView mTitleText;

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mProgressView = new ImageView(context);
        mTitleText = new TextView(context);
        mTitleText.setText("上拉加载更多");
        addView(mProgressView);
        addView(mTitleText);
    }

    /** 进度图片的边长（dp） */
    public ClassicsFooter setDrawableSize(float dp) {
        int px = (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        mProgressView.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return this;
    }
}
