/*
 * Singleton front end for the native codec methods. The static block runs at class initialisation
 * and loads avbase and MMCodecSdk, loading WGRecorder first when in-game music is supported.
 * isLoadSuccess records the outcome, and systemLoadLibrary retries the two core libraries only
 * after a failure. Native methods throw UnsatisfiedLinkError if their library is not loaded, so
 * callers can check isSystemLoadSuccess first.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;

import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.recorder.DefaultSettings;

import java.nio.ByteBuffer;

public class MMCodecSdk {
    private final static String TAG = "PSR MMCodecSdk";
    private static boolean isLoadSuccess = false;

    private MMCodecSdk() {}
    /**
     * Created eagerly during class initialisation, so getInstance never returns null.
     */
    private static volatile MMCodecSdk sInstance = new MMCodecSdk();

    public static MMCodecSdk getInstance() {
        return sInstance;
    }

    public boolean isSystemLoadSuccess() {
        return isLoadSuccess;
    }

    static {
        try {
            // All three loads share one try, so a missing WGRecorder also skips avbase and
            // MMCodecSdk and marks the load as failed.
            if (DefaultSettings.instance.isGameInnerMusicSupported())
                System.loadLibrary("WGRecorder");
            System.loadLibrary("avbase");
            System.loadLibrary("MMCodecSdk");
            isLoadSuccess = true;
            LogUtil.i(TAG, "isloadSuccess true: ");
        } catch (UnsatisfiedLinkError e) {
            isLoadSuccess = false;
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A retry loads only avbase and MMCodecSdk, never WGRecorder, and does nothing once a load has
     * succeeded.
     */
    public void systemLoadLibrary() {
        LogUtil.i(TAG, "systemLoadLibrary");
        if (isLoadSuccess)
            return;
        try {
            System.loadLibrary("avbase");
            System.loadLibrary("MMCodecSdk");
            isLoadSuccess = true;
            LogUtil.i(TAG, "isloadSuccess true: ");
        } catch (UnsatisfiedLinkError e) {
            isLoadSuccess = false;
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    public native String NativeGetPackageName();
    public native boolean SetCallback(Class videoRecord, RecordCallback callback);
    public native boolean ReleaseCallback();
    public native boolean DecodeAudioToFile(String videoPath, String outputPath, int maxDuration);
    public native boolean AudioDecode(AssetManager assetManager, String filepath, int seconds);
    public native int VideoCutMerge(VideoCutAudioInfo[] videoCutAudioInfos);
    public native int[] GetAudioConfig();
    public native int GetAudioSamplesPerFrame();
    public native int ReadAudioBytes(byte[] audioBytes, int size);
    public native int ReadAudioData(ByteBuffer byteBuffer, int size);
    public native void StartRecord();
    public native void StopRecord();
    public native void SetLogLevel(int level);
    public native void SetWwiseListenerStatus(boolean pause);
    public native void EnableVariableIsRecording(boolean enable);
}
