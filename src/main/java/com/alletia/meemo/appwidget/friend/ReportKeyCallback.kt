package com.alletia.meemo.appwidget.friend

import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

/**
 * Stores the time of a report that went through under key, so it is sent at most once a day.
 */
class ReportKeyCallback(private val key: String) : ReportUtil.Callback {
    override fun onResult(success: Boolean) {
        if (success) {
            MMKVUtil.encodeLong(key, System.currentTimeMillis())
        }
    }
}
