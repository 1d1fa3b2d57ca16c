/*
 * Wraps a list of UserCouponDetails in its single public field, data.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class UserCouponData {
    public List<UserCouponDetails> data;
}
