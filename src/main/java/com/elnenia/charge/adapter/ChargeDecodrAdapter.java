/*
 * Binds charge records from parallel lists into expandable rows of the charge_record_item layout.
 * getView caches the row's view lookups in a ViewHolder kept as the view's tag and fills texts
 * according to the status code at that position. It then installs a click listener that toggles
 * the row between collapsed and one expanded section. Status "2" rows expand one of two tables,
 * chosen by the power billing value, while other rows show the info text. A row that currently
 * displays 充电中 also opens StartChargeActivity. The lists passed to the constructor are the only
 * shared state; they are read by position both when binding and when a click arrives.
 */
package com.elnenia.charge.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.activity.StartChargeActivity;

import java.util.List;

/**
 * List adapter for charge records, backed by parallel lists that are all read at the same row
 * position. moneyList sets the row count, so every other list must hold at least as many entries.
 */
public class ChargeDecodrAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to start StartChargeActivity from a click.
     */
    private Context context;
    private List moneyList;
    private List statusList;
    private List powerDescriptionList;
    private List coinList;
    private List startTimeList;
    private List unitPriceList;
    private List durationList;
    private List powerBillingList;
    private List logIdList;
    private List scanList;
    /**
     * Entries are passed straight to setTextColor, so each one must be a color value, not a
     * resource id.
     */
    private List<Integer> colorList;

    /**
     * The parameter order differs from the field order: status comes before money, and log id,
     * scan, power billing and color come last, in that order.
     */
    public ChargeDecodrAdapter(Context context, List statusList, List moneyList, List powerDescriptionList, List coinList, List startTimeList, List unitPriceList, List durationList, List logIdList,List scan, List powerBilling,List color) {
        this.context = context;
        this.statusList = statusList;
        this.moneyList = moneyList;
        this.powerDescriptionList = powerDescriptionList;
        this.coinList = coinList;
        this.startTimeList = startTimeList;
        this.unitPriceList = unitPriceList;
        this.durationList = durationList;
        this.logIdList =logIdList ;
        this.scanList = scan;
        this.powerBillingList = powerBilling;
        this.colorList = color;
    }

    @Override
    public int getCount() {
        // The row count comes from moneyList alone; an empty moneyList produces an empty list even
        // if the other lists hold entries.
        return moneyList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns only the money entry for the row, not a full record.
        return moneyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            // On first use the row is inflated and its view lookups are done once; the holder is
            // stored as the tag so recycled rows skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.charge_record_item,null);
            holder = new ViewHolder();
            holder.statusText = (TextView) convertView.findViewById(R.id.textView24);
            holder.unitPriceText = (TextView) convertView.findViewById(R.id.textView25);
            holder.startTimeText = (TextView) convertView.findViewById(R.id.textView31);
            holder.coinText = (TextView) convertView.findViewById(R.id.textView33);
            holder.powerText = (TextView) convertView.findViewById(R.id.textView30);
            holder.moneyText = (TextView) convertView.findViewById(R.id.textView34);
            holder.durationText = (TextView) convertView.findViewById(R.id.textView32);
            holder.infoText = (TextView) convertView.findViewById(R.id.textView35);
            holder.arrowImage = (ImageView) convertView.findViewById(R.id.imageView3);
            holder.table = (TableLayout) convertView.findViewById(R.id.table);
            holder.table2 = (TableLayout) convertView.findViewById(R.id.table2);
            holder.summaryDurationText = (TextView)convertView.findViewById(R.id.textView82);
            holder.summaryStartText = (TextView) convertView.findViewById(R.id.textView80);
            holder.summaryCoinText = (TextView) convertView.findViewById(R.id.textView83);
            holder.summaryMoneyText = (TextView) convertView.findViewById(R.id.textView84);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll1);
            convertView.setTag(holder);
        }else {
            // A recycled row still carries the previous position's texts and visibility until the
            // branches below overwrite them.
            holder = (ViewHolder) convertView.getTag();
        }
        // Status entries are matched with equals against the strings "1" to "4", so a non-String
        // value matches none and skips every update below. Each branch hides both tables and the
        // info text, so the row starts collapsed, its arrow pointing down as a new row's does.
        holder.arrowImage.setImageResource(R.mipmap.down_arrows);
        if ("1".equals(statusList.get(position))) {
            holder.table.setVisibility(View.GONE);
            holder.infoText.setVisibility(View.GONE);
            holder.table2.setVisibility(View.GONE);
            holder.infoText.setText(moneyList.get(position).toString());
            holder.statusText.setText("充电中");
            // The color comes from the same position as the status, so colorList must line up with
            // statusList.
            holder.statusText.setTextColor(colorList.get(position));
            holder.unitPriceText.setText(unitPriceList.get(position).toString());
        }else if ("2".equals(statusList.get(position))){
            holder.infoText.setVisibility(View.GONE);
            holder.table.setVisibility(View.GONE);
            holder.table2.setVisibility(View.GONE);
            // The duration entry is concatenated through its toString, e.g. a duration of 3 shows
            // as 充电3小时.
            holder.statusText.setText("充电"+durationList.get(position)+"小时");
            holder.statusText.setTextColor(colorList.get(position));
            holder.unitPriceText.setText(unitPriceList.get(position).toString());
            holder.startTimeText.setText(startTimeList.get(position).toString());
            holder.coinText.setText(coinList.get(position).toString() + "天天币");
            holder.powerText.setText(powerDescriptionList.get(position).toString());
            holder.moneyText.setText(moneyList.get(position).toString());
            holder.durationText.setText(durationList.get(position).toString()+"小时");
            // Only status "2" fills the detail and summary texts, and only status "2" rows can
            // expand the tables that hold them.
            holder.summaryStartText.setText(startTimeList.get(position).toString());
            holder.summaryCoinText.setText(coinList.get(position).toString()+"天天币");
            holder.summaryMoneyText.setText(moneyList.get(position).toString());
            holder.summaryDurationText.setText(durationList.get(position).toString()+"小时");
        }else if ("3".equals(statusList.get(position))){
            holder.table.setVisibility(View.GONE);
            holder.infoText.setVisibility(View.GONE);
            holder.table2.setVisibility(View.GONE);
            holder.infoText.setText(moneyList.get(position).toString());
            holder.statusText.setText("端口故障");
            holder.statusText.setTextColor(colorList.get(position));
            holder.unitPriceText.setText(unitPriceList.get(position).toString());
        }else if ("4".equals(statusList.get(position))){
            holder.table.setVisibility(View.GONE);
            holder.infoText.setVisibility(View.GONE);
            holder.table2.setVisibility(View.GONE);
            holder.infoText.setText(moneyList.get(position).toString());
            // Statuses "3" and "4" bind identically and show the same status text.
            holder.statusText.setText("端口故障");
            holder.statusText.setTextColor(colorList.get(position));
            holder.unitPriceText.setText(unitPriceList.get(position).toString());
        }

        // The listener keeps this holder plus the status and power billing read at bind time;
        // toString() here lets a non-String status still compare below.
        final ViewHolder clickHolder = holder;
        final String status = statusList.get(position).toString();
        final String powerBilling = powerBillingList.get(position).toString();
        // A fresh listener is set on every bind, replacing the one left by the row's previous
        // position, so clicks always act on the current position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row counts as collapsed only when all three sections are hidden; if any one
                // is visible, the click collapses it.
                if (clickHolder.table.getVisibility() == View.GONE && clickHolder.infoText.getVisibility() == View.GONE && clickHolder.table2.getVisibility() == View.GONE){
                    clickHolder.arrowImage.setImageResource(R.mipmap.up_arrows);
                    if ("2".equals(status)){
                        // Power billing "1" expands table2; any other value expands table.
                        if ("1".equals(powerBilling)) {
                            clickHolder.table2.setVisibility(View.VISIBLE);
                            clickHolder.table.setVisibility(View.GONE);
                            clickHolder.infoText.setVisibility(View.GONE);
                        } else {
                            clickHolder.table2.setVisibility(View.GONE);
                            clickHolder.table.setVisibility(View.VISIBLE);
                            clickHolder.infoText.setVisibility(View.GONE);
                        }
                    }else {
                        clickHolder.table2.setVisibility(View.GONE);
                        clickHolder.table.setVisibility(View.GONE);
                        clickHolder.infoText.setVisibility(View.VISIBLE);
                        // This reads the displayed status text, which the status "1" branch sets
                        // to 充电中; such rows open StartChargeActivity with that position's scan and
                        // log id entries.
                        if (clickHolder.statusText.getText().equals("充电中")){
                            Intent intent = new Intent(context , StartChargeActivity.class);
                            Bundle bundle = new Bundle();
                            // The log id entry travels under the key "qrcode", and the scan entry
                            // travels under "scan".
                            bundle.putString("scan",scanList.get(position).toString());
                            bundle.putString("qrcode",logIdList.get(position).toString());
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    }
                }else {
                    // Collapsing restores the down arrow and hides all three sections, matching
                    // the state set at bind time.
                    clickHolder.arrowImage.setImageResource(R.mipmap.down_arrows);
                    clickHolder.table2.setVisibility(View.GONE);
                    clickHolder.table.setVisibility(View.GONE);
                    clickHolder.infoText.setVisibility(View.GONE);
                }
            }
        });

        return convertView;
    }

    /**
     * 一行充电记录里缓存的各个控件
     */
    static class ViewHolder {
        TextView statusText;
        TextView unitPriceText;
        TextView startTimeText;
        TextView coinText;
        TextView powerText;
        TextView moneyText;
        TextView durationText;
        TextView infoText;
        ImageView arrowImage;
        /**
         * table is expanded for status "2" when power billing is not "1", and table2 is expanded
         * when it is "1"; both start hidden on every bind.
         */
        TableLayout table;
        TableLayout table2;
        TextView summaryDurationText;
        TextView summaryStartText;
        TextView summaryCoinText;
        TextView summaryMoneyText;
        /**
         * The whole item layout is the click target that toggles expansion.
         */
        LinearLayout itemLayout;
    }

}
