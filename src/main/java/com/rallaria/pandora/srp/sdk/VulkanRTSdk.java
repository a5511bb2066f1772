/*
 * Singleton front end for the native Vulkan render-target methods. Unlike MMCodecSdk it loads
 * nothing on class initialisation; vulkanrt is loaded only when systemLoadLibrary is called.
 * Calling a native method before a successful load throws UnsatisfiedLinkError.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class VulkanRTSdk {
    private final static String TAG = "PSR VulkanRTSdk";
    private static boolean isLoadSuccess = false;

    private VulkanRTSdk() {}
    private static volatile VulkanRTSdk sInstance = new VulkanRTSdk();

    public static VulkanRTSdk getInstance() {
        return sInstance;
    }

    public boolean isSystemLoadSuccess() {
        return isLoadSuccess;
    }

    /**
     * Returns at once after a successful load; a failed load leaves the flag false, so a later
     * call tries again.
     */
    public void systemLoadLibrary() {
        if (isLoadSuccess)
            return;
        try {
            System.loadLibrary("vulkanrt");
            isLoadSuccess = true;
            LogUtil.i(TAG, "VulkanRT isloadSuccess true: ");
        } catch (UnsatisfiedLinkError e) {
            isLoadSuccess = false;
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    public native void SetAssetManager(AssetManager assetManager);
    public native boolean Init();
    public native void CleanUp();
    public native void Render();
    public native void Resume();
    public native void Pause();
    public native void SetRTVkImage(long imageHandle, int imageWidth, int imageHeight);
    public native void SetCodecSurface(Surface encoderInputSurface);
}
