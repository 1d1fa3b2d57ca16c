/*
 * Lists address rows using the charge_address_item layout, caching the two text views in a
 * RemoteViewHolder stored as the row's tag. The row count and getItem come from itemList, while
 * each row's text comes from addressList at the same position, so addressList must be at least as
 * long as itemList.
 */
package com.elnenia.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnenia.charge.R;

import java.util.List;

public class RemoteAdapter extends BaseAdapter {

    private Context context;
    private List addressList;
    private List itemList;

    public RemoteAdapter(Context context, List addressList, List itemList) {
        this.context = context;
        this.addressList = addressList;
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        // The row count comes from itemList, not from addressList, which supplies the text.
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RemoteViewHolder holder;
        if (convertView == null){
            // Inflated only when no recycled row is offered; recycled rows bring their holder
            // through the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.charge_address_item,null);
            holder = new RemoteViewHolder();
            holder.addressText = (TextView) convertView.findViewById(R.id.info4);
            holder.actionText = (TextView) convertView.findViewById(R.id.bt);
            convertView.setTag(holder);
        }else {
            holder = (RemoteViewHolder) convertView.getTag();
        }
        // The address entry is shown through its toString.
        holder.addressText.setText(addressList.get(position).toString());
        return convertView;
    }

}
