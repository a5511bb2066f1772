package bgengine

import android.content.Context
import android.content.Intent
import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper

/**
 * The older install path: the request names the widget type, whose provider is pinned directly.
 */
object WidgetRequestHandler {
    fun handleRequest(context: Context, intent: Intent) {
        val type = intent.getIntExtra("game_req_widget_type", 0)
        TLog.i("WidgetRequestHandler", "handleRequest type=$type")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetHelper.pinAppWidget(context, AppWidgetHelper.getWidgetClass(type), type)
        }
    }
}
