package com.rallaria.srp.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen, resource, permission and storage helpers of the recorder. appContext is set when the
 * recorder is initialised.
 */
public class DisplayUtil {
    public static Context appContext;

    public static Point getRealSize(Context context) {
        Point p = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(p);
        return p;
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** "" when the app has no string of that name. */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** Scales the children's sizes, margins, paddings and text sizes, all the way down. */
    public static void scaleView(View view, float scaleX, float scaleY) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp != null) {
                if (lp.width > 0) {
                    lp.width = (int) (lp.width * scaleX);
                }
                if (lp.height > 0) {
                    lp.height = (int) (lp.height * scaleY);
                }
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.setMargins((int) (mlp.leftMargin * scaleX), (int) (mlp.topMargin * scaleY),
                            (int) (mlp.rightMargin * scaleX), (int) (mlp.bottomMargin * scaleY));
                }
                child.setLayoutParams(lp);
            }
            child.setPadding((int) (child.getPaddingLeft() * scaleX), (int) (child.getPaddingTop() * scaleY),
                    (int) (child.getPaddingRight() * scaleX), (int) (child.getPaddingBottom() * scaleY));
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * Math.min(scaleX, scaleY));
            }
            scaleView(child, scaleX, scaleY);
        }
    }

    /** The extended toast window is needed only on MIUI before Android 8. */
    public static boolean shouldUseMiExToast(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The decor view's visibility when set; otherwise one derived from the window's fullscreen
     * flag; -1 when neither tells anything.
     */
    public static int resolveSystemUiVisibility(ViewGroup decorView, int current) {
        if (current != 0) {
            return current;
        }
        if (decorView != null && decorView.getContext() instanceof android.app.Activity) {
            int flags = ((android.app.Activity) decorView.getContext()).getWindow().getAttributes().flags;
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                return View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        return -1;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("qmi.srp.setting", Context.MODE_PRIVATE);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Free space in MB where the recordings are stored (the app's external files, else its files). */
    public static long getFreeDiskSpaceMB() {
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        StatFs stat = new StatFs(dir.getAbsolutePath());
        return stat.getAvailableBytes() / (1024L * 1024L);
    }

    /** The _data column of the first row the query gives, or null. */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            LogUtil.e("PSR DisplayUtil", "getDataColumn: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void movePictureToAlbum(Context context, String path, String album,
                                          MediaScannerConnection.OnScanCompletedListener listener) {
        String mime = path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        copyToAlbum(context, path, album, listener, Environment.DIRECTORY_PICTURES,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mime);
    }

    public static void moveVideoToAlbum(Context context, String path, String album,
                                        MediaScannerConnection.OnScanCompletedListener listener) {
        copyToAlbum(context, path, album, listener, Environment.DIRECTORY_DCIM,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
    }

    /**
     * Copies the file into the album folder of the shared storage and tells the listener its
     * content Uri, or null when the copy failed. From API 29 the copy goes through MediaStore,
     * before that into the public folder, followed by a media scan.
     */
    public static void copyToAlbum(Context context, String path, String album,
                                   MediaScannerConnection.OnScanCompletedListener listener,
                                   String baseDir, Uri collection, String mime) {
        File src = new File(path);
        String folder = album == null || album.isEmpty() ? baseDir : baseDir + File.separator + album;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = null;
            ContentResolver resolver = context.getContentResolver();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(collection, values);
                if (uri != null) {
                    copy(src, resolver.openOutputStream(uri));
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            } catch (Exception e) {
                LogUtil.e("PSR DisplayUtil", "copy to album failed: " + e.getMessage());
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                uri = null;
            }
            if (listener != null) {
                listener.onScanCompleted(path, uri);
            }
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File dest = new File(dir, src.getName());
            copy(src, new FileOutputStream(dest));
            MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, new String[]{mime}, listener);
        } catch (Exception e) {
            LogUtil.e("PSR DisplayUtil", "copy to album failed: " + e.getMessage());
            if (listener != null) {
                listener.onScanCompleted(path, null);
            }
        }
    }

    public static void copy(File src, OutputStream out) throws java.io.IOException {
        try (InputStream in = new FileInputStream(src); OutputStream os = out) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
    }
}
