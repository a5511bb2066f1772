package com.alletia.flutter.engine

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Streams the response body into accessFile starting at offsetRef and adds the written bytes to
 * countRef. It then checks the md5 and unzips on a match.
 */
class DownloadCallback internal constructor(
    private val accessFile: RandomAccessFile,
    private val loader: AssetsLoader,
    private val offsetRef: Ref.LongRef,
    private val countRef: Ref.IntRef,
    private val targetFile: File,
    private val localZipPath: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        try {
            // Close errors are ignored so the failure is still reported and handled.
            accessFile.close()
        } catch (e1: Throwable) {

        }
        val simpleClassName = e.javaClass.simpleName
        val failureMsg = "net or api err: $simpleClassName: ${e.message}"
        AssetsLoader.reportDownload(loader, -1, failureMsg, AssetsLoader.getAssetsInfo(loader)?.md5)
        AssetsLoader.reportError(loader, -1003, "download failed: $simpleClassName: ${e.message}", null)
        TLog.e("AssetsLoader", "OkHttpClient request onFailure url=${AssetsLoader.getAssetsInfo(loader)?.fileUrl}", e)
        AssetsLoader.handleDownloadFailure(loader)
    }

    override fun onResponse(call: Call, response: Response) {
        var bodyStream: InputStream? = null
        TLog.i("AssetsLoader", "onResponse : ${response.code}")
        val buf = ByteArray(1024)
        var len = 0
        val fileSize = AssetsLoader.getAssetsInfo(loader)!!.fileSize
        try {
            // An error status is a failed download, so its body is not written into the file.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            bodyStream = response.body?.byteStream()
            // A missing body throws here and is handled by the catch as a download failure.
            var inputStream = bodyStream!!
            len = inputStream.read(buf)
            // Writes start at the stored offset, so bytes already in the file before it are kept.
            accessFile.seek(offsetRef.element)
            while (len != -1) {
                // A user close only stops the transfer when the stopDownloadWhenUserClose switch
                // is on. Otherwise the download runs to the end.
                if (AssetsLoader.isUserClosed(loader) && MMKVUtil.decodeBool("stopDownloadWhenUserClose", false)) {
                    AssetsLoader.setUserClosed(loader, false)
                    // Stop without verifying; the finally block still closes the streams.
                    return
                }
                accessFile.write(buf, 0, len)
                // Progress counts on from the value countRef already held.
                countRef.element += len
                AssetsLoader.updateProgress(loader, countRef.element, fileSize)
                len = inputStream.read(buf)
            }
            // Transfer success is reported before the md5 check. A mismatch is reported separately
            // as -1005.
            AssetsLoader.reportDownload(loader, 0, "", AssetsLoader.getAssetsInfo(loader)?.md5)
            if (AssetsLoader.verifyMd5(loader, targetFile)) {
                TLog.i("AssetsLoader", "download assets file finished, unziping...")
                AssetsLoader.getAssetsInfo(loader)!!.localZipPath = localZipPath
                AssetsLoader.unzipAssets(loader)
            } else {
                TLog.i("AssetsLoader", "download assets file finished, but md5 not match")
                AssetsLoader.reportError(loader, -1005, "md5 invalid", null)
                // The mismatched file is removed instead of being kept for unzipping.
                targetFile.delete()
            }
        } catch (e: Throwable) {
            TLog.e("AssetsLoader", "download err", e)
            val errMsg = "${response.code}${e.message}"
            AssetsLoader.reportDownload(loader, -2, errMsg, AssetsLoader.getAssetsInfo(loader)?.md5)
            AssetsLoader.reportError(loader, -1003, "download with exception: ${e.message}", null)
            AssetsLoader.handleDownloadFailure(loader)
        } finally {
            try {
                bodyStream?.close()
                accessFile.close()
            } catch (e: Throwable) {
                TLog.e("AssetsLoader", "io close stream err", e)
                AssetsLoader.reportError(loader, -1004, e.message ?: "io exception", null)
            }
        }
    }
}
