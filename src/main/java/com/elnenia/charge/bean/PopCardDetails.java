/*
 * Holds thirteen public String fields describing one card entry, each with a getter and setter
 * that only read or assign it. Identifiers, prices, the rate and both timestamps are kept as text;
 * nothing here parses, compares or validates them, so a value never set stays null and a malformed
 * one passes through unchanged.
 */
package com.elnenia.charge.bean;

public class PopCardDetails {
    public String getBuytime() {
        return buytime;
    }

    public void setBuytime(String buytime) {
        this.buytime = buytime;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCommunity_name() {
        return community_name;
    }

    public void setCommunity_name(String community_name) {
        this.community_name = community_name;
    }

    public String getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription_c() {
        return description_c;
    }

    public void setDescription_c(String description_c) {
        this.description_c = description_c;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPublish_timestamp() {
        return publish_timestamp;
    }

    public void setPublish_timestamp(String publish_timestamp) {
        this.publish_timestamp = publish_timestamp;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getUprice() {
        return uprice;
    }

    public void setUprice(String uprice) {
        this.uprice = uprice;
    }

    /**
     * Fields are public and declared after the accessors; direct assignment and the setters have
     * the same effect.
     */
    public String buytime;
    public String card_type;
    public String cid;
    public String community_name;
    /**
     * deleted_at and publish_timestamp are strings, so any date or epoch conversion is left to the
     * caller.
     */
    public String deleted_at;
    public String description;
    public String description_c;
    public String endtime;
    public String id;
    /**
     * price, rate and uprice are text as well; arithmetic on them needs an explicit parse.
     */
    public String price;
    public String publish_timestamp;
    public String rate;
    public String uprice;
}
