/*
 * Holds seven private String fields for a user coupon, with only the implicit no-argument
 * constructor. Most accessors keep the lowercase field name after get or set, as in getmoney and
 * setend_date, while getCard_type and getUcid capitalize it, so callers must use the exact method
 * names.
 */
package com.elnenia.charge.bean;

public class UserCouponDetails {
    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getdescription_c() {
        return description_c;
    }

    public void setdescription_c(String description_c) {
        this.description_c = description_c;
    }

    public String getUcid() {
        return ucid;
    }

    public void setUcid(String ucid) {
       this.ucid = ucid;
    }

    public String getmoney() {
        return money;
    }

    public void setmoney(String money) {
        this.money = money;
    }

    public String getstatus() {
        return status;
    }

    public void setstatus(String status) {
        this.status = status;
    }

    public String gettime() {
        return time;
    }

    public void settime(String time) {
        this.time= time;
    }

    public String getend_date() {
        return end_date;
    }

    public void setend_date(String end_date) {
        this.end_date = end_date;
    }

    /**
     * Private, so the accessors above are the only way to read or write these values.
     */
    private String card_type;
    private String description_c;
    private String ucid;
    private String money;
    private String status;
    private String time;
    private String end_date;


}
