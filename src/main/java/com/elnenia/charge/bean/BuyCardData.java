/*
 * Wraps a list of BuyCardDetails in its single public field, data.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class BuyCardData {
    public List<BuyCardDetails> data;
}
