/*
 * Background work job that reads refresh parameters from its input data, runs a blocking widget
 * data refresh with them, and then reports timing if the remote config enables it. Logging and the
 * optional report both measure elapsed time from the `ts` input value. Any throwable turns the run
 * into a failure result rather than escaping the worker.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

class ReqDataWork(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): ListenableWorker.Result {
        try {
            val name = inputData.getString("name")
            val from = inputData.getString("from") ?: ""
            // `ts` is the reference time for both the logged delta and the reported duration; when
            // absent it is 0, so both values become the full current epoch milliseconds.
            val ts = inputData.getLong("ts", 0L)
            val pageIndex = inputData.getInt("page_index", 0)
            val commonPageIndex = inputData.getString("common_page_index") ?: ""
            val widgetId = inputData.getInt("widgetId", 0)

            TLog.i(
                TAG,
                "doWork from:$from name:$name delta:${System.currentTimeMillis() - ts} $widgetId pageIndex:$pageIndex"
            )

            // Runs synchronously on the worker thread, so success is returned only after the
            // refresh completes. Only page index, common page index and widgetId are forwarded;
            // `name` is just logged.
            WidgetReqHelper.refreshDataSync(
                applicationContext, from, Bundle().apply {
                    putInt("page_index", pageIndex)
                    putString("common_page_index", commonPageIndex)
                    putInt("widgetId", widgetId)
                }
            )
            if (PBConfigMgr.getInstance().getBool("report_worker_delay", false)) {
                ReportUtil.reportEvent("customPerf", hashMapOf<String, String>().apply {
                    this["name"] = "appwidget_worker_req"
                    this["third_code"] = Build.MODEL
                    this["duration"] = (System.currentTimeMillis() - ts).toString()
                })
            }

            TLog.i(TAG, "doWork done")
            return ListenableWorker.Result.success()
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
            return ListenableWorker.Result.failure()
        }
    }

    companion object {
        private const val TAG = "ReqDataWork"
    }
}
