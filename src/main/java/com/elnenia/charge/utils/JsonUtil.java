/*
 * Maps a JSON string onto an instance of the given class via fastjson's JSON.parseObject.
 */
package com.elnenia.charge.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转对象（fastjson）
 */
public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
