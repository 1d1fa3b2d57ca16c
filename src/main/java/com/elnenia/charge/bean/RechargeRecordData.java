/*
 * Wraps a list of RechargeRecordDatas in its single public field, data.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class RechargeRecordData {
    public List<RechargeRecordDatas> data;
}
