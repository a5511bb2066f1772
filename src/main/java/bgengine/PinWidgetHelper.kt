package bgengine

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.config.PBConfigMgr

/**
 * The widget install requests the game sends with a Dart widget type (extra
 * "game_req_widget_type"), while the server switch "universalWidgetInstallEnable" is on.
 */
object PinWidgetHelper {
    fun isUniversalInstallEnabled(): Boolean =
        PBConfigMgr.getInstance().getBool("universalWidgetInstallEnable", false)

    /** Asks the launcher to pin the widget; false when the request carries no type or the launcher cannot pin. */
    fun processInstallRequest(context: Context, intent: Intent): Boolean {
        val type = intent.getIntExtra("game_req_widget_type", -1)
        if (type < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            !AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
        ) {
            TLog.i("PinWidgetHelper", "install request not processed, type=$type")
            return false
        }
        AppWidgetHelper.installWidgetFromDartType(context, type)
        return true
    }

    /** For a club launch: true when the launch only carried an install request and that was processed. */
    fun handleInstallRequest(context: Context, intent: Intent): Boolean =
        isUniversalInstallEnabled() && intent.hasExtra("game_req_widget_type") &&
            processInstallRequest(context, intent)
}
