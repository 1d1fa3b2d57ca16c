/*
 * Stand-in for WheelView (com.wx.wheelview.widget), which no registry here serves: a ListView of the
 * adapter's rows in which a tap (or setSelection) picks a row; the picked row's text takes the style's
 * selectedTextColor, the others its textColor.
 */
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

public class WheelView<T> extends ListView {

    private BaseWheelAdapter<T> mWheelAdapter;
    private List<T> mList;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private int mSelection;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library's wheel, which picks whichever row is scrolled to its centre, this
        // stub picks a row only on a tap or through setSelection. Scrolling never changes the
        // pick, and setSelection does not centre the row.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelection = position;
                refreshVisibleItems();
            }
        });
        // 滚动或重新布局后给可见的行重新上色
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshVisibleItems();
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        mWheelAdapter = adapter;
        mWheelAdapter.setData(mList);
        setAdapter(adapter);
    }

    public void setWheelData(List<T> list) {
        mList = list;
        if (mWheelAdapter != null) {
            mWheelAdapter.setData(list);
        }
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
    }

    @Override
    public void setSelection(int selection) {
        mSelection = selection;
        super.setSelection(selection);
        refreshVisibleItems();
    }

    public T getSelectionItem() {
        int position = Math.max(mSelection, 0);
        if (mList != null && mList.size() > position) {
            return mList.get(position);
        }
        return null;
    }

    private void refreshVisibleItems() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView textView = findTextView(getChildAt(i));
            int color = getFirstVisiblePosition() + i == mSelection ? mStyle.selectedTextColor : mStyle.textColor;
            if (textView != null && color != -1) {
                textView.setTextColor(color);
            }
        }
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView textView = findTextView(((ViewGroup) view).getChildAt(i));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }

    /** 文字颜色（颜色值，-1 表示不设置） */
    public static class WheelViewStyle {
        public int textColor = -1;
        public int selectedTextColor = -1;
    }
}
