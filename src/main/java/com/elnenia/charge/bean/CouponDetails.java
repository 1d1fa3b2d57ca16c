/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.elnenia.charge.bean;

public class CouponDetails {
}
