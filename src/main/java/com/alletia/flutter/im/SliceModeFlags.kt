/*
 * A compile-time switch for slice mode; being const, its value is inlined where it is read.
 */
package com.alletia.flutter.im

object SliceModeFlags {
    const val ENABLE_SLICE_MODE = false
}
