/*
 * Holds one option as public fields with matching accessors. time and price stay strings, and
 * select is false until a caller sets it.
 */
package com.elnenia.charge.bean;

/**
 * 一个充电时长选项：时长（小时）、价格，以及是否被选中。
 */
public class TimeMoneyDatas {
    public String time;
    public String price;
    public boolean select;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
