/*
 * Stand-in for Logger (com.orhanobut.logger), which no registry here serves: keeps the log adapters
 * the app adds; each adapter writes through android.util.Log.
 */
package com.orhanobut.logger;

import java.util.ArrayList;
import java.util.List;

public final class Logger {

    private static final List<LogAdapter> logAdapters = new ArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        // Only stored; nothing here logs through them, unlike Logger's d and e.
        logAdapters.add(adapter);
    }
}
