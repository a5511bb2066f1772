/*
 * Singleton holding the Java side of a native slow-function monitor: the Flutter message handler
 * lives in a static field, and every other operation is a JNI method implemented in native code.
 */
package com.alletia.flutter_qapm.slow_function;

import android.util.Log;

import qapm.SendMessageToFlutterHandler;

public final class SlowFunctionMonitor {
    /**
     * Created when the class initializes, so the constructor's debug log fires on first use of the
     * class.
     */
    public static final SlowFunctionMonitor INSTANCE = new SlowFunctionMonitor();

    // 向flutter发送消息的handler
    private static SendMessageToFlutterHandler sendMessageHandler;
    private static long uiThreadId = -1;

    private SlowFunctionMonitor() {
        Log.d("FlutterQAPMPlugin", "slow function native init");
    }


    /**
     * Replaces the static handler, so the last handler set wins for the whole process.
     */
    public void setFlutterHandler(SendMessageToFlutterHandler handler) {
        Log.d("FlutterQAPMPlugin", "setSendMessageToFlutterHandler");
        sendMessageHandler = handler;
    }

    private native void nativeInit();


    private native void setFlutterUIThread(long threadId);

    private native String[] slowStackDescription();

    private native void sendSignal();

    public native void getUiThreadId();

}
