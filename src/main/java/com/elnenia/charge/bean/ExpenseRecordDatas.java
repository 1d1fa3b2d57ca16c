/*
 * One expense record held in eight public String fields, each also reachable through a getter and
 * setter. Every value, including the status flag and the remaining-time figure, is stored as text
 * with no conversion, so callers must parse numbers themselves.
 */
package com.elnenia.charge.bean;

public class ExpenseRecordDatas {
    /**
     * Matches the field of the same name in TestBean2.DataBean, which holds these eight values
     * plus three more.
     */
    public  String start_time;

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserlog_status() {
        return userlog_status;
    }

    public void setUserlog_status(String userlog_status) {
        this.userlog_status = userlog_status;
    }

    public String getUserlog_lefttime() {
        return userlog_lefttime;
    }

    public void setUserlog_lefttime(String userlog_lefttime) {
        this.userlog_lefttime = userlog_lefttime;
    }

    public String getIfrepair() {
        return ifrepair;
    }

    public void setIfrepair(String ifrepair) {
        this.ifrepair = ifrepair;
    }

    public String getErweima() {
        return erweima;
    }

    public void setErweima(String erweima) {
        this.erweima = erweima;
    }

    /**
     * These strings stay null until set, since no constructor initializes them.
     */
    public String scan;
    public String money;
    public String time;
    public String userlog_status;
    public String userlog_lefttime;
    public String ifrepair;
    public String erweima;
}
