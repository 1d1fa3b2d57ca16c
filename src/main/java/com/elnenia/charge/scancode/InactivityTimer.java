package com.elnenia.charge.scancode;

/**
 * 扫码页面的无操作计时器；扫码页只声明了它，没有创建或调用
 */
public final class InactivityTimer {
}
