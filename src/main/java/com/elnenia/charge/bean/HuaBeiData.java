/*
 * Groups a result string, a total, a goods name and a list of HuaBeiDetails in public fields.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class HuaBeiData {
    public String result;
    public String total_money;
    public String goods_name;
    public List<HuaBeiDetails> fenqi_data;
}
