/*
 * One shared loader from getInstance serves every caller. ensureAssets answers at once when the
 * info is missing or the unzipped folder already exists. Otherwise it queues the callback and, if
 * no run is going, starts one. A run either checks and unzips a whole zip already on disk, or
 * resumes a ranged download handled by DownloadCallback. finish ends a run by clearing running and
 * call and posting one result to every queued callback on the main thread. The companion helpers
 * take the loader as an argument, so code outside the instance can record errors, update progress,
 * check the MD5, unzip or fail the run under the loader's own monitor.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil
import com.google.gson.Gson
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Request

/**
 * Downloads the Flutter assets zip the setting "flutter_assets_info" describes (JSON of
 * AssetsInfo, from the game's assets server) into filesDir/flutter_assets, resuming where an
 * earlier download stopped, checks its MD5 and unzips it next to the zip. Waiting callbacks hear
 * the result on the main thread.
 */
class AssetsLoader private constructor() {
    /**
     * Info of the current run. verifyMd5 and unzipAssets read it, so it is set before any download
     * or unzip starts.
     */
    private var assetsInfo: AssetsInfo? = null
    private var call: Call? = null
    /**
     * True from the start of a run until finish or setUserClosed(false). While it is true, further
     * ensureAssets calls only add their callback.
     */
    private var running = false
    private var userClosed = false
    /**
     * Last error recorded by reportError. handleDownloadFailure passes it on as the run's result.
     */
    private var errorCode = 0
    private var errorMsg: String? = null
    private val callbacks = ArrayList<ResourceLoadCallback>()
    /**
     * Results always reach callbacks on the main thread, whichever thread ended the run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Percent of the zip downloaded so far. */
    var progress = 0
        private set

    @Synchronized
    fun ensureAssets(context: Context, callback: ResourceLoadCallback) {
        // The stored JSON is read on every call, so new info with a new MD5 takes effect on the
        // next call.
        val json = MMKVUtil.decodeString(KEY_INFO, "") ?: ""
        val info = if (json.isEmpty()) null else Gson().fromJson(json, AssetsInfo::class.java)
        // A missing URL or MD5 answers -1001 to this callback alone; it is not queued and no run
        // starts.
        if (info == null || info.fileUrl.isNullOrEmpty() || info.md5.isNullOrEmpty()) {
            reportError(this, -1001, "no assets info", null)
            post(listOf(callback), -1001, "no assets info", null)
            return
        }
        // The MD5 in the name ties the files to one package. For example, md5 abc gives
        // flutter_assets/assets_abc.zip, unzipped into flutter_assets/assets_abc.
        val zip = File(File(context.filesDir, DIR), "assets_${info.md5}.zip")
        // The folder only appears after a whole unzip, so its presence alone means ready and the
        // zip is not checked again.
        if (File(zip.path.removeSuffix(".zip")).isDirectory) {
            info.localZipPath = zip.path
            post(listOf(callback), 0, null, info)
            return
        }
        // Queued before the running check, so a caller arriving mid-run hears the same result as
        // the one that started it.
        callbacks.add(callback)
        if (running) return
        running = true
        assetsInfo = info
        zip.parentFile?.mkdirs()
        // A non-empty zip also counts as whole when fileSize is 0.
        if (zip.length() > 0 && zip.length() >= info.fileSize) {
            // A whole zip left from an earlier run is unzipped if it passes the check, else fetched again.
            if (md5Of(zip).equals(info.md5, ignoreCase = true)) {
                info.localZipPath = zip.path
                unzipAssets(this)
                return
            }
            // After the delete, the download below starts at offset 0.
            zip.delete()
        }
        // The bytes already in the file stay; only the rest is asked for.
        val offset = Ref.LongRef().apply { element = zip.length() }
        // count starts at the bytes already held, so progress includes them.
        val count = Ref.IntRef().apply { element = offset.element.toInt() }
        // Example: 3145728 bytes already on disk sends Range: bytes=3145728-; an empty file sends
        // bytes=0-, which asks for the whole file.
        val request = Request.Builder().url(info.fileUrl!!).header("Range", "bytes=${offset.element}-").build()
        TLog.i(TAG, "download ${info.fileUrl} from ${offset.element}")
        call = HttpClientProvider().newCall(request)
        // Mode "rw" opens the file without truncating it, so the bytes already there stay; offset
        // and count go in as mutable holders.
        call!!.enqueue(DownloadCallback(RandomAccessFile(zip, "rw"), this, offset, count, zip, zip.path))
    }

    /** Stops a running download; it ends as a failed one. */
    fun stopDownload() {
        TLog.i(TAG, "stopDownload")
        // The call is read under the lock and cancelled outside it. It is null when no download
        // runs, and then nothing happens.
        synchronized(this) { call }?.cancel()
    }

    @Synchronized
    private fun finish(code: Int, msg: String?, info: AssetsInfo?) {
        running = false
        call = null
        // A copy is posted because the list is cleared now, while the post runs later on the main
        // thread.
        post(callbacks.toList(), code, msg, info)
        callbacks.clear()
    }

    private fun post(targets: List<ResourceLoadCallback>, code: Int, msg: String?, info: AssetsInfo?) {
        mainHandler.post { targets.forEach { it.onLoaded(code, msg, info) } }
    }

    companion object {
        private const val TAG = "AssetsLoader"
        private const val KEY_INFO = "flutter_assets_info"
        private const val DIR = "flutter_assets"

        private val instance = AssetsLoader()

        fun getInstance(): AssetsLoader = instance

        fun reportDownload(loader: AssetsLoader, code: Int, msg: String, md5: String?) {
            ReportUtil.reportEvent("ei", hashMapOf("name" to "assets_download", "code" to code.toString(),
                "desc" to msg, "md5" to (md5 ?: "")))
        }

        /**
         * Stores the error for handleDownloadFailure, then reports it. Keys in extra are added to
         * the event and replace built-in keys of the same name.
         */
        fun reportError(loader: AssetsLoader, code: Int, msg: String, extra: Map<String, String>?) {
            synchronized(loader) {
                loader.errorCode = code
                loader.errorMsg = msg
            }
            ReportUtil.reportEvent("ei", hashMapOf("name" to "assets_error", "code" to code.toString(),
                "desc" to msg) + (extra ?: emptyMap()))
        }

        fun getAssetsInfo(loader: AssetsLoader): AssetsInfo? = loader.assetsInfo

        fun handleDownloadFailure(loader: AssetsLoader) {
            loader.finish(loader.errorCode, loader.errorMsg, null)
        }

        fun isUserClosed(loader: AssetsLoader): Boolean = loader.userClosed

        /** Clearing the flag after a user close ends the run with no result. */
        fun setUserClosed(loader: AssetsLoader, closed: Boolean) {
            synchronized(loader) {
                loader.userClosed = closed
                // The queued callbacks are dropped unanswered, and the next ensureAssets starts a
                // fresh run.
                if (!closed && loader.running) {
                    loader.running = false
                    loader.call = null
                    loader.callbacks.clear()
                }
            }
        }

        fun updateProgress(loader: AssetsLoader, count: Int, total: Long) {
            // Multiplying by 100L widens to Long before the division, so large counts do not
            // overflow. Example: 512 of 2048 bytes gives 25. A total of 0 gives 0.
            val percent = if (total > 0) (count * 100L / total).toInt() else 0
            // Logs only when the whole percent changes, not on every chunk.
            if (percent != loader.progress) TLog.d(TAG, "progress $percent%")
            loader.progress = percent
        }

        /** A mismatch ends the run as failed. */
        fun verifyMd5(loader: AssetsLoader, file: File): Boolean {
            // Compares with the current run's MD5; when there is no run info, the check fails.
            val match = md5Of(file).equals(loader.assetsInfo?.md5, ignoreCase = true)
            if (!match) loader.finish(-1005, "md5 invalid", null)
            return match
        }

        /**
         * Hashes in 8 KB blocks, so a large zip is never held in memory whole. Output is lowercase
         * hex, compared ignoring case.
         */
        private fun md5Of(file: File): String {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buf = ByteArray(8192)
                var len = input.read(buf)
                while (len != -1) {
                    digest.update(buf, 0, len)
                    len = input.read(buf)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** Unzips into a folder named like the zip, which appears only once it is whole. */
        fun unzipAssets(loader: AssetsLoader) {
            val info = loader.assetsInfo ?: return
            try {
                // The caller must set localZipPath first; a null here is caught below and ends the
                // run as -1002.
                val zipPath = info.localZipPath!!
                val dir = File(zipPath.removeSuffix(".zip"))
                val tmp = File("${dir.path}.tmp")
                // Clears what an interrupted unzip left behind, so old files do not mix with new
                // entries.
                tmp.deleteRecursively()
                ZipInputStream(File(zipPath).inputStream()).use { zin ->
                    var entry = zin.nextEntry
                    while (entry != null) {
                        val out = File(tmp, entry.name)
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            out.outputStream().use { zin.copyTo(it) }
                        }
                        entry = zin.nextEntry
                    }
                }
                // Makes sure the temp folder exists even for a zip with no entries, so the rename
                // has something to move.
                tmp.mkdirs()
                // This rename is the moment the folder appears, which ensureAssets takes as the
                // sign of a finished unzip.
                if (!tmp.renameTo(dir)) throw java.io.IOException("rename to $dir failed")
                TLog.i(TAG, "assets ready in $dir")
                loader.finish(0, null, info)
            } catch (e: Throwable) {
                // A missing path, a read error or a failed rename all end up here, reported and
                // finished as -1002.
                TLog.e(TAG, "unzip err", e)
                reportError(loader, -1002, "unzip failed: ${e.message}", null)
                loader.finish(-1002, "unzip failed: ${e.message}", null)
            }
        }
    }
}
