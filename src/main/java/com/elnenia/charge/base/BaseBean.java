/*
 * Holds the result and msg fields common to the backend's replies, with accessors; it is
 * Serializable so it can be put in an Intent or Bundle.
 */
package com.elnenia.charge.base;

import java.io.Serializable;

/**
 * 接口应答的公共字段
 */
public class BaseBean implements Serializable {

    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
