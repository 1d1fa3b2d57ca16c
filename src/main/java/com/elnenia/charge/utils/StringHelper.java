/*
 * Shared string test used by NetUtils and OsUtil; whitespace-only strings count as non-empty.
 */
package com.elnenia.charge.utils;

public class StringHelper {

    /**
     * null 或空字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
