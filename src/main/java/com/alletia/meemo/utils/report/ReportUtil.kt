package com.alletia.meemo.utils.report

import com.alletia.common.log.TLog
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The app's analytics sink: each event is one log line under the tag "Report".
 */
object ReportUtil {
    private const val TAG = "Report"

    /** Told whether an event was taken. */
    fun interface Callback {
        fun onResult(success: Boolean)
    }

    @JvmStatic
    @JvmOverloads
    fun reportEvent(event: String, params: Map<String, String>, callback: Callback? = null) {
        TLog.i(TAG, "$event $params")
        callback?.onResult(true)
    }

    @JvmStatic
    fun toReportExceptionStr(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString().take(1024)
    }
}
