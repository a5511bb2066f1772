package com.rallaria.srp.recorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File helpers of the recorder: storage state, the app's storage folders and deletion. Deletions
 * that must not interleave take lock.
 */
public class FileCleaner {
    public static final Object lock = new Object();

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes a file, or a folder; with recursive a folder's contents go first, without it only an
     * empty folder is deleted.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (recursive && file.isDirectory()) {
            clean(file, true);
        }
        return file.delete();
    }

    /**
     * Empties a folder and keeps it: its files are deleted, and with recursive its sub-folders too.
     */
    public static void clean(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        synchronized (lock) {
            for (File f : files) {
                if (f.isFile() || recursive) {
                    deleteFile(f, recursive);
                }
            }
        }
    }

    public static class StorageHelper {
        /** The app's external files folder, or null when storage is not mounted. */
        public static File externalDir(Context context, boolean create) {
            File dir = context.getExternalFilesDir(null);
            if (dir != null && create) {
                dir.mkdirs();
            }
            return dir;
        }

        /** A named folder of the app: "cache" is the external cache when mounted (preferExternal), else the internal one. */
        public static File dir(Context context, String name, boolean preferExternal) {
            if ("cache".equals(name)) {
                File dir = preferExternal && isStorageReady() ? context.getExternalCacheDir() : null;
                return dir != null ? dir : context.getCacheDir();
            }
            return context.getDir(name, Context.MODE_PRIVATE);
        }
    }
}
