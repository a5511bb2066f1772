/*
 * Same looper-thread copy pipeline as ScreenDataCapture, except that the input Surface is kept per
 * thread in the surface field rather than in a static field, and the shader depends on the
 * configured color space. The thread is a public field: once it has been started and run() has set
 * ready, awaitHandler returns the handler, and before that it throws. Message 2 builds the EGL
 * objects and reports through the callback, which must be a RecordService.RecordCallbackSink.
 * Message 3 releases those objects, and message 4 quits the looper.
 */
package com.rallaria.srp.recorder;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class SurfaceCapture {
    public final SurfaceThread thread;

    /**
     * Microseconds between drawn frames, by default 1000000 / 30 = 33333. Because the field is
     * static, the last constructed capture sets it for all threads.
     */
    public static int frameIntervalUs = 1000 * 1000 / 30;
    /**
     * Notified by the finally block of message 2 whatever the setup outcome.
     */
    public static final Object syncLock = new Object();

    public SurfaceCapture(int width, int height, Surface outputSurface, Encoder.RecordCallback callback) {
        this.thread = new SurfaceThread(width, height, outputSurface, callback);
        // A stored 60 gives 16666 microseconds, an unset key gives 30, and a stored 0 throws
        // ArithmeticException.
        frameIntervalUs = 1000 * 1000 / ConfigStore.getInt(100025, 30);
    }

    public static class SurfaceThread extends Thread {
        public SurfaceHandler handler;
        public final Object lock = new Object();
        /**
         * True from handler creation until the looper quits.
         */
        public volatile boolean ready = false;

        public EglCore eglCore;
        public OffscreenEglSurface offscreen;

        public final float[] transformMatrix = new float[16];

        public TextureDrawer program;
        public int textureId;
        public SurfaceTexture surfaceTexture;
        public final Surface outputSurface;
        /**
         * Input surface over surfaceTexture, which producers draw into once message 2 succeeds.
         */
        public Surface surface;

        public EglWindowSurface windowSurface;
        public RenderTarget renderTarget;

        public final int width;
        public final int height;

        public final Encoder.RecordCallback callbacks;

        /**
         * Microseconds of the last drawn frame; 0 until the first frame is drawn.
         */
        public long lastFrameTime = 0L;

        public SurfaceThread(int width, int height, Surface output, Encoder.RecordCallback callback) {
            this.width = width;
            this.height = height;
            this.outputSurface = output;
            this.callbacks = callback;
        }

        /**
         * Does not block; it only checks ready under lock.
         */
        public SurfaceHandler awaitHandler() {
            synchronized (this.lock) {
                if (!this.ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return this.handler;
        }

        @Override
        public void run() {
            LogUtil.i("PSR GetSurfaceData", "GetSurfaceDataThread start");
            // Prepared first because the handler binds to the current thread's looper.
            Looper.prepare();
            this.handler = new SurfaceHandler(this);
            LogUtil.i("PSR GetSurfaceData", "thread ready");
            synchronized (this.lock) {
                this.ready = true;
                this.lock.notify();
            }
            Looper.loop();
            // Runs after message 4 quits the looper, so later awaitHandler calls throw.
            synchronized (this.lock) {
                this.ready = false;
                this.handler = null;
            }
        }

        public static class SurfaceHandler extends Handler {
            public final WeakReference<SurfaceThread> owner;

            public SurfaceHandler(SurfaceThread thread) {
                this.owner = new WeakReference<>(thread);
            }

            @Override
            public void handleMessage(Message message) {
                int what = message.what;

                SurfaceThread thread = owner.get();
                if (thread == null) {
                    LogUtil.w("PSR GetSurfaceData", "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case 2:
                        int w = thread.width;
                        int h = thread.height;
                        try {
                            try {
                                // Any failure creating the context or the offscreen surface aborts
                                // setup after notifying the callback.
                                thread.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                                thread.offscreen = new OffscreenEglSurface(thread.eglCore, w, h);
                            } catch (Exception e) {
                                ((RecordService.RecordCallbackSink) thread.callbacks).onOffscreenSurfaceFailed();
                                LogUtil.e("PSR GetSurfaceData", "new OffscreenSurface Exception" + e.getMessage());
                                // On this failure path, the waiter is woken only by the finally
                                // block below, after the callback has run.
                                return ;
                            }

                            thread.offscreen.makeCurrent();

                            // Key 103206 holds the color space: an unset key or Gamma draws the
                            // external texture as is, and any other value uses the
                            // gamma-correction shader.
                            if (ConfigStore.getInt(103206, RecorderTypeMgr.ColorSpace_Gamma) == RecorderTypeMgr.ColorSpace_Gamma) {
                                thread.program = new TextureDrawer(new ShaderProgram(ShaderProgram.ShaderMode.TEXTURE_EXT));
                            } else {
                                thread.program = new TextureDrawer(new ShaderProgram(ShaderProgram.ShaderMode.TEXTURE_EXT_GAMMA_CORRECTION));
                            }
                            thread.textureId = thread.program.createTextureObject();

                            // create a SurfaceTexture for this surface
                            thread.surfaceTexture = new SurfaceTexture(thread.textureId);
                            // Buffers default to the capture size of w by h.
                            thread.surfaceTexture.setDefaultBufferSize(w, h);
                            thread.surfaceTexture.setOnFrameAvailableListener(new SurfaceDataListener(thread));

                            thread.surface = new Surface(thread.surfaceTexture);

                            try {
                                thread.windowSurface = new EglWindowSurface(thread.eglCore, thread.outputSurface, false);
                                thread.renderTarget = new RenderTarget(w, h);
                            } catch (Exception e) {
                                ((RecordService.RecordCallbackSink) thread.callbacks).onWindowSurfaceFailed();
                                LogUtil.e("PSR GetSurfaceData", "new WindowSurface Exception" + e.getMessage());
                                return ;
                            }

                            ((RecordService.RecordCallbackSink) thread.callbacks).onSurfaceReady();
                            return;
                        }
                        finally {
                            synchronized (SurfaceCapture.syncLock) {
                                try {
                                    SurfaceCapture.syncLock.notify();
                                } catch (Exception e) {
                                    LogUtil.e("PSR GetSurfaceData", "syncLock error" + e.getMessage());
                                }
                            }
                        }
                    // Case 2 returns on every path and never falls through to here.
                    case 3:
                        LogUtil.i("PSR GetSurfaceData", "release");

                        // Objects are released in reverse order of creation with null checks, so a
                        // second release or a release after partial setup skips objects that are
                        // absent.
                        if (thread.renderTarget != null) {
                            thread.renderTarget.release();
                            thread.renderTarget = null;
                        }

                        if (thread.windowSurface != null) {
                            thread.windowSurface.release();
                            thread.windowSurface = null;
                        }

                        if (thread.surface != null) {
                            thread.surface.release();
                            thread.surface = null;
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
                        LogUtil.i("PSR GetSurfaceData", "shutdown");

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
