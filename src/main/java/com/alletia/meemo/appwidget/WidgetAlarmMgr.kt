/*
 * Schedules the periodic widget data refresh with an inexact repeating ELAPSED_REALTIME alarm that
 * broadcasts to UserActionReceiver and with one-off ReqDataWork jobs in WorkManager.
 * startRegisterJob registers the alarm only when its PendingIntent does not exist yet, and then
 * enqueues an immediate job. If the alarm already exists and the config enables double_alarm, it
 * enqueues one job delayed by half the interval. cancelAllWork drops the alarm and all WorkManager
 * jobs. The time of the last successful request is kept in MMKV per type and widget id.
 */
package com.alletia.meemo.appwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.MMKVUtil
import java.util.concurrent.TimeUnit

/**
 * The periodic widget refresh: an inexact repeating alarm to UserActionReceiver (from=alarm), and
 * ReqDataWork for the first fetch (and, with double_alarm, one more half-way between alarms).
 */
object WidgetAlarmMgr {
    private const val TAG = "WidgetAlarmMgr"
    private const val REQ_CODE_ALARM = 133342
    /**
     * 30 minutes, used when the config has no alarm_interval.
     */
    private const val DEFAULT_INTERVAL = 30 * 60 * 1000L

    /**
     * For example, TYPE_BATTLE_RECORD with widget 7 gives "last_suc_req_TYPE_BATTLE_RECORD_7".
     */
    private fun sucKey(type: WidgetInternalType, widgetId: Int) = "last_suc_req_${type.name}_$widgetId"

    /**
     * 0 means no successful request has been recorded.
     */
    fun getLastSucReqTime(type: WidgetInternalType, widgetId: Int): Long =
        MMKVUtil.decodeLong(sucKey(type, widgetId), 0L)

    fun setLastSucReqTime(type: WidgetInternalType, widgetId: Int, time: Long) {
        MMKVUtil.encodeLong(sucKey(type, widgetId), time)
    }

    /**
     * The request code, action and component are the same on every call and extras don't count for
     * matching, so each call addresses one PendingIntent and FLAG_NO_CREATE finds the alarm set
     * earlier.
     */
    private fun alarmIntent(context: Context, flags: Int): PendingIntent? {
        val intent = Intent(context, UserActionReceiver::class.java)
            .setAction("com.alletia.meemo.alarm_refresh_data")
            .putExtra("from", "alarm")
        // FLAG_IMMUTABLE is added to every caller's flags, since recent Android versions require a
        // mutability flag.
        return PendingIntent.getBroadcast(context, REQ_CODE_ALARM, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    fun startRegisterJob(context: Context) {
        val interval = WidgetConfigMgr.optLong("alarm_interval", DEFAULT_INTERVAL)
        // FLAG_NO_CREATE gives null when no matching PendingIntent exists, which is the test for
        // an already registered alarm.
        val registered = alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null
        if (!registered) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // ELAPSED_REALTIME does not wake the device; the first trigger is one interval from
            // now, and the system may shift each trigger.
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval,
                alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)!!
            )
            TLog.i(TAG, "alarm registered, interval:$interval")
            // Delay 0 fetches at once instead of waiting for the first alarm.
            enqueueWork(context, "register_job", 0L)
        } else if (WidgetConfigMgr.optBool(WidgetConfigMgr.KEY_CONFIG_DOUBLE_ALARM, false)) {
            // With the default 30 minutes this job runs after 15 minutes, between two alarm
            // triggers.
            enqueueWork(context, "double_alarm", interval / 2)
        }
    }

    private fun enqueueWork(context: Context, name: String, delayMs: Long) {
        // name and from carry the same string; ts is the wall-clock enqueue time.
        val data = Data.Builder()
            .putString("name", name)
            .putString("from", name)
            .putLong("ts", System.currentTimeMillis())
            .build()
        val request = OneTimeWorkRequest.Builder(ReqDataWork::class.java)
            .setInputData(data)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    fun cancelAllWork(context: Context) {
        alarmIntent(context, PendingIntent.FLAG_NO_CREATE)?.let {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(it)
            // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null, so
            // the next startRegisterJob registers the alarm again.
            it.cancel()
        }
        // This cancels every WorkManager job of the app, including jobs this object did not
        // enqueue.
        WorkManager.getInstance(context).cancelAllWork()
    }
}
