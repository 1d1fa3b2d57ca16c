/*
 * Wraps a list of ExpenseRecordDatas in its single public field, data.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class ExpenseRecordData {
    public List<ExpenseRecordDatas> data;
}
