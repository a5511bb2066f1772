/*
 * Runs a dedicated looper thread that owns an EGL context and copies frames from a SurfaceTexture
 * into an encoder output surface. The constructor builds the thread and reads the frame-rate
 * limit; startAndAwait starts it and blocks until its handler exists. On that handler, message 2
 * creates the offscreen EGL surface, an external texture, the SurfaceTexture published as the
 * static sharedSurface, and a window surface over the output. Message 3 releases all of it, and
 * message 4 quits the looper. The setup outcome goes to the callback, which must be a
 * RecordService.RecordCallbackSink, and waiters on syncLock are woken on every setup path.
 */
package com.rallaria.srp.recorder;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class ScreenDataCapture {
    public ScreenDataThread dataThread;

    /**
     * Static, so only one capture's input surface is published at a time; message 2 sets it, and
     * message 3 releases it and sets it to null.
     */
    public static Surface sharedSurface;

    /**
     * Minimum gap between drawn frames in microseconds: 1000000 / 30 = 33333. Because the field is
     * static, the last constructed capture sets it for every thread.
     */
    public static int minFrameInterval = 1000 * 1000 / 30;
    /**
     * Monitor notified when setup by message 2 ends, both from its finally block and from
     * signalSetupDone.
     */
    public static final Object syncLock = new Object();
    /**
     * Wakes the waiting start before any outcome is reported: a failure report releases the
     * service under the lock that the waiting start holds.
     */
    public static void signalSetupDone() {
        synchronized (syncLock) {
            syncLock.notifyAll();
        }
    }

    public ScreenDataCapture(MediaProjection mediaProjection, int width, int height, int densityDpi, Surface surface, Encoder.RecordCallback callback) {

        this.dataThread = new ScreenDataThread(mediaProjection, width, height, densityDpi, surface, callback);
        // The stored value is the divisor: 60 gives 16666 microseconds, an unset key gives 30 and
        // so 33333, and a stored 0 throws ArithmeticException.
        minFrameInterval = 1000 * 1000 / ConfigStore.getInt(100025, 30);
    }

    public void startAndAwait() {
        if (dataThread != null) {
            dataThread.setName("GR-GetDataThread");
            dataThread.start();

            // ready is rechecked under the same lock that run() notifies, so a notify sent before
            // this wait starts is not missed; interrupts are ignored and waiting continues.
            synchronized (dataThread.lock) {
                while (!dataThread.ready) {
                    try {
                        dataThread.lock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    public static class ScreenDataThread extends Thread {
        // Created in run() so that it is bound to this thread's Looper
        public ScreenDataHandler handler;
        public final Object lock = new Object();
        /**
         * True from handler creation until the looper quits; read and written under lock.
         */
        public volatile boolean ready = false;

        public EglCore eglCore;
        public OffscreenEglSurface offscreen;

        public final float[] transformMatrix = new float[16];

        public TextureDrawer program;
        public int textureId;
        public SurfaceTexture surfaceTexture;
        public Surface outputSurface;
        public EglWindowSurface windowSurface;
        public RenderTarget renderTarget;
        public int width;
        public int height;
        public final Encoder.RecordCallback callbacks;
        /**
         * Microseconds of the last drawn frame; 0 means no frame has been drawn yet.
         */
        public long lastFrameTime = 0L;

        public ScreenDataThread(MediaProjection mediaProjection, int width, int height, int densityDpi, Surface outputSurface, Encoder.RecordCallback callback) {
            this.callbacks = callback;

            this.width  = width;
            this.height = height;
            this.outputSurface = outputSurface;
        }

        /**
         * Does not wait: it throws RuntimeException unless run() has reached ready, so call it
         * after startAndAwait.
         */
        public ScreenDataHandler awaitHandler() {
            synchronized (this.lock) {
                if (!this.ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return this.handler;
        }

        @Override
        public void run() {
            LogUtil.i("PSR GetScreenData", "GetScreenDataThread start");
            // The looper must exist before the handler, which binds to the looper of the thread
            // that creates it.
            Looper.prepare();
            this.handler = new ScreenDataThread.ScreenDataHandler(this);
            LogUtil.i("PSR GetScreenData", "thread ready");
            synchronized (this.lock) {
                this.ready = true;
                this.lock.notify();
            }
            Looper.loop();
            // Reached only after message 4 quits the looper; clearing ready makes later
            // awaitHandler calls throw.
            synchronized (this.lock) {
                this.ready = false;
                this.handler = null;
            }
            LogUtil.i("PSR GetScreenData", "looper quit");
        }

        public static class ScreenDataHandler extends Handler {
            public WeakReference<ScreenDataThread> owner;

            public ScreenDataHandler(ScreenDataThread thread) {
                this.owner = new WeakReference<>(thread);
            }

            @Override
            public void handleMessage(Message message) {
                int what = message.what;

                ScreenDataThread thread = owner.get();
                if (thread == null) {
                    LogUtil.w("PSR GetScreenData", "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case 2:
                        int w = thread.width;
                        int h = thread.height;
                        try {
                            try {
                                thread.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                                thread.offscreen = new OffscreenEglSurface(thread.eglCore, w, h);
                            }
                            catch (Exception e) {
                                // The waiter is woken before the failure callback runs, and the
                                // finally block notifies syncLock again on return.
                                signalSetupDone();
                                ((RecordService.RecordCallbackSink) thread.callbacks).onOffscreenSurfaceFailed();
                                LogUtil.e("PSR GetScreenData", "new OffscreenSurface Exception" + e.getMessage());
                                return ;
                            }

                            // Making the offscreen surface current gives the texture and shader
                            // creation below a current context.
                            thread.offscreen.makeCurrent();

                            thread.program = new TextureDrawer(new ShaderProgram(ShaderProgram.ShaderMode.TEXTURE_EXT));
                            thread.textureId = thread.program.createTextureObject();

                            thread.surfaceTexture = new SurfaceTexture(thread.textureId);
                            // Buffers default to the capture size of w by h.
                            thread.surfaceTexture.setDefaultBufferSize(w, h);
                            thread.surfaceTexture.setOnFrameAvailableListener(new ScreenFrameListener(thread));

                            // Producers draw into this Surface, and each new image fires
                            // ScreenFrameListener.
                            sharedSurface = new Surface(thread.surfaceTexture);
                            try {
                                thread.windowSurface = new EglWindowSurface(thread.eglCore, thread.outputSurface, false);
                                thread.renderTarget = new RenderTarget(w, h);
                            }
                            catch (Exception e) {
                                signalSetupDone();
                                ((RecordService.RecordCallbackSink) thread.callbacks).onWindowSurfaceFailed();
                                LogUtil.e("PSR GetScreenData", "new WindowSurface Exception" + e.getMessage());
                                return ;
                            }

                            ((RecordService.RecordCallbackSink) thread.callbacks).onSurfaceReady();
                            return;
                        }
                        finally {
                            synchronized (ScreenDataCapture.syncLock) {
                                try {
                                    ScreenDataCapture.syncLock.notify();
                                } catch (Exception e) {
                                    LogUtil.e("PSR GetScreenData", "syncLock error" + e.getMessage());
                                }
                            }
                        }
                    // Case 2 returns on every path, so it never falls through to here.
                    case 3:
                        LogUtil.i("PSR GetScreenData", "release");

                        // Objects are released in reverse order of creation, each behind a null
                        // check, so a release after partial setup or a second release skips what
                        // does not exist.
                        if (thread.renderTarget != null) {
                            thread.renderTarget.release();
                            thread.renderTarget = null;
                        }

                        if (thread.windowSurface != null) {
                            thread.windowSurface.release();
                            thread.windowSurface = null;
                        }

                        if (sharedSurface != null) {
                            sharedSurface.release();
                            sharedSurface = null;
                        }

                        if (thread.surfaceTexture != null) {
                            thread.surfaceTexture.release();
                            thread.surfaceTexture = null;
                        }
                        // -1 marks that no texture is held.
                        thread.textureId = -1;

                        if (thread.program != null) {
                            thread.program.release(true);
                            thread.program = null;
                        }

                        if (thread.offscreen != null) {
                            thread.offscreen.release();
                            thread.offscreen = null;
                        }

                        if (thread.eglCore != null) {
                            thread.eglCore.release();
                            thread.eglCore = null;
                        }
                        return ;
                    case 4:
                        LogUtil.i("PSR GetScreenData", "shutdown");

                        // Ends Looper.loop() in run(), which then clears ready and handler.
                        Looper.myLooper().quit();
                        return ;
                    default:
                        // Any other code throws on the looper thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }
}
