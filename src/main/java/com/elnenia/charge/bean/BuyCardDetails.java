/*
 * Holds one card entry as eight public String fields, each also exposed through a getter and
 * setter, so a value can be read or written either directly or through its accessor. No value is
 * parsed or checked: times, prices and descriptions stay as the raw strings they were given.
 */
package com.elnenia.charge.bean;

public class BuyCardDetails {
    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    /**
     * Public like every field here; the class has only the implicit no-argument constructor.
     */
    public String card_type;


    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String cid;

    public String getBuytime() {
        return buytime;
    }

    public void setBuytime(String buytime) {
        this.buytime = buytime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getDescription_c() {
        return description_c;
    }

    public void setDescription_c(String description_c) {
        this.description_c = description_c;
    }

    public String buytime;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUprice() {
        return uprice;
    }

    public void setUprice(String uprice) {
        this.uprice = uprice;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The end time and prices below are plain strings, with no conversion to dates or numbers.
     */
    public String endtime;
    public String description_c;
    public String price;
    public String uprice;
    public String description;
}
