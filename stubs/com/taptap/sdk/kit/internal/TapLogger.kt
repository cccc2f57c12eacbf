// Stand-in for the SDK's logging module, which is outside this project: it hands each line to
// android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * 日志工具（替身）
 */
object TapLogger {

    @JvmStatic
    fun logi(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun loge(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
