/*
 * Extends BaseBean with a private list of DataBean records, reached only through getData and
 * setData. DataBean is a static nested class of eleven private String fields, each with a getter
 * and setter. Its fields cover the eight values of ExpenseRecordDatas plus start_timestamp,
 * last_timestamp and discount167.
 */
package com.elnenia.charge.bean;

import com.elnenia.charge.base.BaseBean;

import java.util.List;

public class TestBean2 extends BaseBean {


    /**
     * Private, unlike the public data lists in the other wrappers, so it is read and replaced only
     * through getData and setData.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Being static, DataBean holds no reference to an outer TestBean2 and can be created on its
     * own.
     */
    public static class DataBean {
        /**
         * start_time : --
         * scan : --
         * money : --
         * time : --
         * start_timestamp : null
         * last_timestamp : null
         * ifrepair : 0
         * discount167 : discount167
         * userlog_status : 0
         * userlog_lefttime : 0.00
         */

        private String start_time;
        private String scan;
        private String money;
        private String time;
        /**
         * The sample above shows null for both timestamps; as Strings these fields hold null
         * without error.
         */
        private String start_timestamp;
        private String last_timestamp;
        private String ifrepair;
        private String discount167;
        /**
         * erweima does not appear in the sample above but is a field like the rest, and it stays
         * null when no value is set.
         */
        private String erweima;
        private String userlog_status;
        /**
         * Kept as text, so a value like the sample's "0.00" keeps its two decimal places.
         */
        private String userlog_lefttime;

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

        public String getStart_timestamp() {
            return start_timestamp;
        }

        public void setStart_timestamp(String start_timestamp) {
            this.start_timestamp = start_timestamp;
        }

        public String getLast_timestamp() {
            return last_timestamp;
        }

        public void setLast_timestamp(String last_timestamp) {
            this.last_timestamp = last_timestamp;
        }

        public String getIfrepair() {
            return ifrepair;
        }

        public void setIfrepair(String ifrepair) {
            this.ifrepair = ifrepair;
        }

        public String getDiscount167() {
            return discount167;
        }

        public void setDiscount167(String discount167) {
            this.discount167 = discount167;
        }

        public String getErweima() {
            return erweima;
        }

        public void setErweima(String erweima) {
            this.erweima = erweima;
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
    }
}
