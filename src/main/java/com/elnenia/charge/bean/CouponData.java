/*
 * Wraps a list of CouponDetails in its single public field, data.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class CouponData {
    public List<CouponDetails> data;
}
