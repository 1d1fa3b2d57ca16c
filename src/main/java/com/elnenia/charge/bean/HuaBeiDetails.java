package com.elnenia.charge.bean;

/**
 * Holds four public String fields with getters and setters, plus a private boolean that only
 * isSelect and setSelect reach.
 */
public class HuaBeiDetails {
    public String getFeilv_str() {
        return feilv_str;
    }

    public void setFeilv_str(String feilv_str) {
        this.feilv_str = feilv_str;
    }

    public String getPer_price() {
        return per_price;
    }

    public void setPer_price(String per_price) {
        this.per_price = per_price;
    }

    public String getPer_shouxu_price() {
        return per_shouxu_price;
    }

    public void setPer_shouxu_price(String per_shouxu_price) {
        this.per_shouxu_price = per_shouxu_price;
    }

    public String getQi() {
        return qi;
    }

    public void setQi(String qi) {
        this.qi = qi;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String feilv_str;

    public String per_price;
    public String per_shouxu_price;
    public String qi;

    /**
     * Defaults to false; as the only private field, it changes only through setSelect.
     */
    private boolean isSelect;

}
