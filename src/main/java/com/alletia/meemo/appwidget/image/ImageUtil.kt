/*
 * Turns a bitmap into a square with rounded corners by scaling it and drawing it through a
 * BitmapShader into a new ARGB_8888 bitmap.
 */
package com.alletia.meemo.appwidget.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

object ImageUtil {
    /** The bitmap scaled to size x size with rounded corners (a quarter of the size). */
    fun createRoundedRectBitmap(bitmap: Bitmap?, size: Int): Bitmap? {
        // A null bitmap, or a size of zero or less, returns the input unchanged.
        if (bitmap == null || size <= 0) {
            return bitmap
        }
        // The source is stretched to a square, so its aspect ratio is not kept.
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // For example, size 96 gives a corner radius of 24.
        val radius = size / 4f
        Canvas(out).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, paint)
        return out
    }
}
