/*
 * Wraps a list of MineCardDetails in its single public field, data.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class MineCardData {
    public List<MineCardDetails> data;
}
