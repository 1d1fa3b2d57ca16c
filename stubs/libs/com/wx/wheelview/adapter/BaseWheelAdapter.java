/*
 * Stand-in for WheelView's BaseWheelAdapter (com.wx.wheelview.adapter): the rows of a WheelView, one
 * per item of mList, each made by the subclass's bindView.
 */
package com.wx.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseWheelAdapter<T> extends BaseAdapter {

    protected List<T> mList = null;

    public final BaseWheelAdapter setData(List<T> list) {
        mList = list;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public final int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public final T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    protected abstract View bindView(int position, View convertView, ViewGroup parent);
}
