/*
 * A plain holder for one card's values. Every field is a public String with no checks or
 * conversion, so dates and amounts keep the server's text as is.
 */
package com.elnenia.charge.bean;

/**
 * 用户的一张月卡（getusercard 的 user_cards_k 一项）。金额以分计，都是字符串。
 */
public class MineCardDetails {
    public String card_type;
    public String ucid;
    public String created_date;
    public String end_date;
    public String description_c;
    public String price;
    public String uprice;

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    /**
     * ucid, like uprice, has a setter but is read only through its public field.
     */
    public void setUcid(String ucid) {
        this.ucid = ucid;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getDescription_c() {
        return description_c;
    }

    public void setDescription_c(String description_c) {
        this.description_c = description_c;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setUprice(String uprice) {
        this.uprice = uprice;
    }
}
