/*
 * Typed get and put helpers over one private SharedPreferences file, fetched from the AppConfigs
 * context on each call. Writes use apply, so they reach memory at once and disk later, and a read
 * right after a write sees the new value.
 */
package com.alletia.meemo.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store, kept in SharedPreferences.
 */
object MMKVUtil {
    private const val FILE = "mmkv_default"

    private fun prefs(): SharedPreferences =
        AppConfigs.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @JvmStatic
    fun decodeLong(key: String, default: Long): Long = prefs().getLong(key, default)

    @JvmStatic
    fun decodeString(key: String, default: String): String? = prefs().getString(key, default)

    @JvmStatic
    fun decodeInt(key: String, default: Int): Int = prefs().getInt(key, default)

    @JvmStatic
    fun decodeBool(key: String): Boolean = decodeBool(key, false)

    @JvmStatic
    fun decodeBool(key: String, default: Boolean): Boolean = prefs().getBoolean(key, default)

    @JvmStatic
    fun encodeInt(key: String, value: Int) = prefs().edit().putInt(key, value).apply()

    /**
     * A null value removes the key, so later reads return their default.
     */
    @JvmStatic
    fun encodeString(key: String, value: String?) = prefs().edit().putString(key, value).apply()

    @JvmStatic
    fun encodeBool(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    @JvmStatic
    fun encodeLong(key: String, value: Long) = prefs().edit().putLong(key, value).apply()
}
