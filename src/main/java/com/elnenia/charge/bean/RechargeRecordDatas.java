/*
 * Plain public fields with no accessors or checks.
 */
package com.elnenia.charge.bean;

/**
 * 一条钱包充值记录：充值金额（分，字符串）和充值时间。
 */
public class RechargeRecordDatas {
    public String money;
    public String time;
}
