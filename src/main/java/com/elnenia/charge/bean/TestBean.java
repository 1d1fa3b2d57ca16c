/*
 * DataBean carries one public name field, which getName reads back.
 */
package com.elnenia.charge.bean;

/**
 * QuickAdapter 的列表项：每项只显示名称。
 */
public class TestBean {

    public static class DataBean {
        public String name;

        public String getName() {
            return name;
        }
    }
}
