/*
 * Writes SDK log messages at the level's Log priority under the single tag "Solralio", which the
 * tests read back.
 */
package com.solralio.platform.logger;

import android.util.Log;

import com.solralio.platform.LogLevel;

public final class Logger {
    private static final String TAG = "Solralio";

    private Logger() {
    }

    public static void log(LogLevel level, String message) {
        Log.println(level.getPriority(), TAG, message);
    }
}
