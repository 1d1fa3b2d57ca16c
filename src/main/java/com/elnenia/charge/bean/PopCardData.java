/*
 * Pairs a result string with a list of PopCardDetails, both public.
 */
package com.elnenia.charge.bean;

import java.util.List;

public class PopCardData {
    public String result;
    public List<PopCardDetails> data;
}
