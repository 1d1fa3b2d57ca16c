/*
 * Wraps a list of TimeMoneyDatas in its one public field, time_price_arr.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class ChargeChoiceData {
    public List<TimeMoneyDatas> time_price_arr;
}
