/*
 * Wheel view adapter that shows each String of the inherited mList in a time_item_list row. On
 * first use it inflates the row and caches its text view in a holder kept as the row's tag;
 * recycled rows reuse that holder.
 */
package com.elnenia.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.elnenia.charge.R;

public class MyWheelAdapter extends BaseWheelAdapter<String>{

    static class ViewHolder {
         TextView itemName;
    }
    private Context context;

    public MyWheelAdapter(Context context){
        this.context = context;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View itemView = null;
        // A null convertView means no row is available for reuse, so a new one is inflated and
        // tagged with its holder.
        if (convertView == null) {
            holder = new ViewHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.time_item_list, null);
            holder.itemName = (TextView) itemView.findViewById(R.id.item_name);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            itemView = convertView;
        }
        // mList is the data list inherited from BaseWheelAdapter; the string at this position is
        // shown as-is.
        holder.itemName.setText(mList.get(position));

        return itemView;
    }
}
