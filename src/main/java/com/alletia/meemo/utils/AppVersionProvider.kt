/*
 * Reads the app's own versionName through the AppConfigs context. Any failure or a null name gives
 * an empty string.
 */
package com.alletia.meemo.utils

object AppVersionProvider {
    /** The app's versionName, "" when unknown. */
    @JvmStatic
    fun getVersion(): String {
        return try {
            val context = AppConfigs.getContext()
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Throwable) {
            ""
        }
    }
}
