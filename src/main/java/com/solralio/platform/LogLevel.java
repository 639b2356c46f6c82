/*
 * Maps the SDK's log levels to android.util.Log priorities; LOG_DEBUG is the only level.
 */
package com.solralio.platform;

import android.util.Log;

public enum LogLevel {
    LOG_DEBUG(Log.DEBUG);

    private final int mPriority;

    LogLevel(int priority) {
        mPriority = priority;
    }

    /* The android.util.Log priority of this level. */
    public int getPriority() {
        return mPriority;
    }
}
