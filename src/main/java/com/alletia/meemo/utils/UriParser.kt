package com.alletia.meemo.utils

import android.net.Uri

object UriParser {
    /** null for null, blank or unparsable input. */
    @JvmStatic
    fun parse(str: String?): Uri? {
        if (str.isNullOrBlank()) {
            return null
        }
        return try {
            Uri.parse(str)
        } catch (e: Throwable) {
            null
        }
    }
}
