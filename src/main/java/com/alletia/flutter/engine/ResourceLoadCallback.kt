package com.alletia.flutter.engine

/**
 * Result of making sure the assets are in place: errorCode 0 with the package, else an error code.
 */
interface ResourceLoadCallback {
    fun onLoaded(errorCode: Int, errorMsg: String?, assetsInfo: AssetsInfo?)
}
