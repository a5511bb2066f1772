/*
 * Sends each log line to a file tracer and to logcat, each gated by its own volatile flag that can
 * be flipped from any thread. The instance listens to SettingsStore preferences and pushes a
 * changed file trace level into traceConfig. getLogDirectory separately picks the folder for log
 * files: external storage from API 23, otherwise a cache folder it creates, and else a logs folder
 * under the app's files directory.
 */
package com.rallaria.srp.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public class TraceLogger implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * 是否输出文件日志
	 */
	public volatile boolean enableFileLog = true;

	/**
	 * 是否输出 LogCat 日志
	 */
	public volatile boolean enableDefaultLog = true;

	public TraceLogger(LogConfig config) {
		traceConfig = new TraceConfig(config);
		// traceConfig is assigned before registering, so a change callback finds it set.
		SettingsStore.getInstance().registerListener(this);
	}

	public TraceConfig traceConfig;

	public void writeLog(int level, String tag, String format, Throwable e) {
		// The two outputs are independent, so one call can write to both, either or neither.
		if (enableFileLog && traceConfig != null) {
			traceConfig.log(level, Thread.currentThread(), System.currentTimeMillis(),
					tag, format, e);
		}
		if (enableDefaultLog) {
			LogcatLogger.INSTANCE.log(level, Thread.currentThread(), System.currentTimeMillis(),
					tag, format, e);
		}
	}

	public static File getLogDirectory() {
		File file = null;
		if (FileCleaner.isStorageReady()) {
			String logDir;
			// The literal is non-empty, so the branch depends on the API level alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty("GameJoyRecorder")) {
				Context context = DisplayUtil.appContext;
				File baseDir;
				String basePath = null;
				// From API 23 the path is GameJoyRecorder/logs under the external directory; it is
				// not created here.
				if (FileCleaner.isStorageReady() && (baseDir = FileCleaner.StorageHelper.externalDir(context, false)) != null) {
					basePath = baseDir.getAbsolutePath();
				}
				if (!TextUtils.isEmpty(basePath)) {
					File mainDir = new File(basePath, "GameJoyRecorder");
					logDir = new File(mainDir, "logs").getAbsolutePath();
				} else {
					logDir = null;
				}
			} else {
				Context context = DisplayUtil.appContext;
				File baseDir;
				String basePath = null;
				if (FileCleaner.isStorageReady() && (baseDir = FileCleaner.StorageHelper.dir(context, "cache", true)) != null) {
					basePath = baseDir.getAbsolutePath();
				}
				if (basePath != null) {
					File dir = new File(basePath + File.separator + "logs");
					// A file with the same name is deleted before the folder is made, and the
					// re-check runs under FileCleaner.lock so two callers do not create it at
					// once.
					if (!dir.exists() || !dir.isDirectory()) {
						synchronized (FileCleaner.lock) {
							if (!dir.isDirectory()) {
								// 同名文件先删除再建目录
								FileCleaner.deleteFile(dir, false);
								dir.mkdirs();
							} else if (!dir.exists()) {
								dir.mkdirs();
							}
						}
					}
					logDir = dir.getAbsolutePath();
				} else {
					logDir = null;
				}
			}
			if (!TextUtils.isEmpty(logDir)) {
				try {
					file = new File(logDir);
				} catch (Exception ignore) {
				}
			}
		}

		// Reached when storage is not ready or no path was found; if this also throws, null is
		// returned.
		if (file == null) {
			try {
				file = new File(DisplayUtil.appContext.getFilesDir(), "logs");
			} catch (Exception ignore) {

			}
		}

		return file;
	}


	/**
	 * 文件日志级别变化时更新级别
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key, which newer Android versions send when preferences are cleared, also
		// refreshes the level.
		if (!"debug.file.tracelevel".equals(key) && null != key) {
			return;
		}
		// 63 is used when the key is absent; the change is logged at level 16 before traceConfig
		// takes it.
		int level = SettingsStore.getInstance().prefs.getInt("debug.file.tracelevel", 63);
		writeLog(16, "WnsTracer", "File Trace Level Changed = " + level, null);
		traceConfig.setLevel(level);
	}
}
