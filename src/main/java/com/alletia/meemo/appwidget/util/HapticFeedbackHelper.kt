/*
 * Gives a 20 ms vibration at default strength as a tap cue. It uses VibrationEffect on API 26 and
 * up and the older millisecond call below that.
 */
package com.alletia.meemo.appwidget.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object HapticFeedbackHelper {
    /** A short tick of the vibrator. */
    fun performHapticFeedback(context: Context) {
        try {
            // Returns quietly when the service is absent or is not a Vibrator.
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(20)
            }
        } catch (e: Throwable) {
            // Any failure is printed and swallowed, so feedback never breaks the tap that asked
            // for it.
            e.printStackTrace()
        }
    }
}
