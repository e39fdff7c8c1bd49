/*
 * Offers one method per log priority, each passing along the tag fixed at construction; error can
 * add a throwable's stack trace, and write logs at the verbose level, below debug.
 */
package com.nordafen.common.log;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag.
 */
public class TaggedLogger {

    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public void write(String message) {
        Log.v(tag, message);
    }
}
