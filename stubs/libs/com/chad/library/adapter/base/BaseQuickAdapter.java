/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (com.chad.library.adapter.base), which
 * no registry here serves. The real one is a RecyclerView adapter; RecyclerView is not served here, so
 * this one is a list adapter: each row is layoutResId inflated once, held by a BaseViewHolder, and
 * filled by the subclass's convert for its item.
 */
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends BaseAdapter {

    protected int mLayoutResId;
    protected List<T> mData;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        K holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
            // Always a plain BaseViewHolder, unlike the library, which creates K itself; a K
            // subclass fails once convert gets it.
            holder = (K) new BaseViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (K) convertView.getTag();
        }
        convert(holder, getItem(position));
        return convertView;
    }
}
