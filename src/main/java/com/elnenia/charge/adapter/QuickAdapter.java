/*
 * Binds each TestBean.DataBean's name to the tv_item text of an item_test row; BaseQuickAdapter
 * calls convert once per bound row.
 */
package com.elnenia.charge.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elnenia.charge.R;
import com.elnenia.charge.bean.TestBean;

import java.util.List;

public class QuickAdapter extends BaseQuickAdapter<TestBean.DataBean, BaseViewHolder> {

    public QuickAdapter(List<TestBean.DataBean> data) {
        // The layout id passed here is the row layout that the base adapter inflates for every
        // item.
        super(R.layout.item_test, data);
    }

    @Override
    protected void convert( BaseViewHolder holder, TestBean.DataBean testBean) {
        holder.setText(R.id.tv_item, testBean.getName());
    }

}
