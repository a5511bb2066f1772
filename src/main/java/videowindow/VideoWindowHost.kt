package videowindow

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK

/**
 * The club's floating video window: a club screen in picture-in-picture mode.
 */
class VideoWindowHost private constructor(private val context: Context) {

    /** Closes the floating video at once: its club screen finishes. */
    fun closeDirect() {
        for (activity in MeemoSDK.clubActivities.toList()) {
            if (activity.isInPictureInPictureMode) {
                TLog.i("VideoWindowHost", "closeDirect $activity")
                activity.finish()
            }
        }
    }

    companion object {
        @Volatile
        private var instance: VideoWindowHost? = null

        fun getInstance(context: Context): VideoWindowHost =
            instance ?: synchronized(this) {
                instance ?: VideoWindowHost(context.applicationContext).also { instance = it }
            }
    }
}
