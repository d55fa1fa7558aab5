/*
 * Wraps android.util.Log under one tag at the ASSERT priority. logDebug writes only when enabled
 * is true, which both constructors set to false; logInfo always writes.
 */
package com.zalvafen;

import android.util.Log;

public final class Logger {

    String tag;
    boolean enabled;

    public Logger() {
        this.enabled = false;
    }

    public Logger(final String tag) {
        this.tag = tag;
        this.enabled = false;
    }

    final void logDebug(final String string) {
        if (!this.enabled) {
            return;
        }
        Log.println(Log.ASSERT, this.tag, string);
    }

    final void logInfo(final String string) {
        Log.println(Log.ASSERT, this.tag, string);
    }

}
