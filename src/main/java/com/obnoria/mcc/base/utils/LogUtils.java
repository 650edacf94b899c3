/*
 * Writes messages to the Android log at debug, info or error level, always under the single tag
 * "mcc" so they can be filtered together.
 */
package com.obnoria.mcc.base.utils;

import android.util.Log;

/**
 * 功 能: 日志工具类
 */
public class LogUtils {
    private static final String TAG = "mcc";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
