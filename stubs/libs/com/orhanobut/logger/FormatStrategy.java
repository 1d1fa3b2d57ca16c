/*
 * Stand-in for Logger's FormatStrategy (com.orhanobut.logger): formats a message and writes it.
 */
package com.orhanobut.logger;

public interface FormatStrategy {

    void log(int priority, String tag, String message);
}
