/*
 * Stand-in for Logger's PrettyFormatStrategy (com.orhanobut.logger): writes the message through
 * android.util.Log under its tag, after the thread name and the calling methods when asked for.
 */
package com.orhanobut.logger;

import android.util.Log;

public class PrettyFormatStrategy implements FormatStrategy {

    private final int methodCount;
    private final int methodOffset;
    private final boolean showThreadInfo;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        methodCount = builder.methodCount;
        methodOffset = builder.methodOffset;
        showThreadInfo = builder.showThreadInfo;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        StringBuilder text = new StringBuilder();
        if (showThreadInfo) {
            text.append("Thread: ").append(Thread.currentThread().getName()).append('\n');
        }
        // 跳过 Logger 自己的帧，再跳过 methodOffset 帧，列出 methodCount 个调用者
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int first = 1;
        while (first < trace.length && trace[first].getClassName().startsWith("com.orhanobut.logger.")) {
            first++;
        }
        first += methodOffset;
        for (int i = first; i < first + methodCount && i < trace.length; i++) {
            text.append(trace[i].getClassName()).append('.').append(trace[i].getMethodName())
                    .append(" (").append(trace[i].getFileName()).append(':').append(trace[i].getLineNumber()).append(")\n");
        }
        text.append(message);
        String logTag = onceOnlyTag == null || onceOnlyTag.equals(tag) ? tag : tag + "-" + onceOnlyTag;
        // Each message goes out in one undivided, unframed Log.println call, whereas Logger's
        // PrettyFormatStrategy draws box borders around it and splits messages longer than 4000
        // bytes into chunks.
        Log.println(priority, logTag, text.toString());
    }

    public static class Builder {
        int methodCount = 2;
        int methodOffset = 0;
        boolean showThreadInfo = true;
        String tag = "PRETTY_LOGGER";

        private Builder() {
        }

        public Builder methodCount(int val) {
            methodCount = val;
            return this;
        }

        public Builder methodOffset(int val) {
            methodOffset = val;
            return this;
        }

        public Builder showThreadInfo(boolean val) {
            showThreadInfo = val;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
