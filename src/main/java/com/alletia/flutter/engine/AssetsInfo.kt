package com.alletia.flutter.engine

/**
 * One Flutter assets package as the game's assets server describes it: where to download the zip,
 * its MD5 and size. localZipPath is set once the downloaded zip has passed the MD5 check.
 */
class AssetsInfo(
    val md5: String? = null,
    val fileUrl: String? = null,
    val fileSize: Long = 0
) {
    var localZipPath: String? = null
}
