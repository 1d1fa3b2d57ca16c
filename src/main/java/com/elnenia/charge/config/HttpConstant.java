/*
 * Holds the base web addresses that request URLs are built from; API_URL and API_INDEX_URL hold
 * the same string.
 */
package com.elnenia.charge.config;

public class HttpConstant {

    public static final String HOME_URL = "https://t.service.example/index.php/home";
    public static final String API_URL = "https://api.service.example/index.php/index2";//请求接口地址

    public static final String API_INDEX_URL = "https://api.service.example/index.php/index2";//请求接口地址
}
