package com.safedk.android.utils;

import android.util.Log;

/**
 * 广告SDK日志工具的替身（stand-in）
 * The ad SDK's runtime is not served by any registry here; this plain stand-in has the one member
 * that the library calls and writes the line to the Android log. It is left out of the jar.
 */
public final class Logger {

    /** 私有构造函数，防止实例化。 */
    private Logger() {
    }

    /**
     * 输出一条调试日志
     *
     * @param message 日志内容
     */
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
