/*
 * A video encoder that copies each frame from the EGL surface current on the calling thread, held
 * as the game* fields, into a window surface that wraps the SurfaceCapture thread's surface.
 * startRecording creates the codec input surface, starts the codec and worker, and launches
 * captureRunnable. That runnable builds a SurfaceCapture, waits until its thread is ready, and
 * sends it messages 2, 3 and 4 for setup, stop and shutdown. It calls tickFrame at
 * captureFrameRate while the encoder is running and not paused. drawFrame builds its own EGL
 * display and context on first use, shared with the game's context, and then blits the game
 * framebuffer on each call. releaseEgl tears that state down, so the next drawFrame builds it
 * again.
 */
package com.rallaria.srp.recorder;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

@SuppressLint("NewApi")
public class MediaSurfaceEncoder extends MediaVideoEncoderBase {
    private final static String TAG = "PSR MediaSurfaceEncoder";
    /**
     * The game* handles record the EGL state that was current at setup; drawFrame restores it
     * after each blit. display, blitSurface, encodeContext and encodeConfig belong to the encoder
     * and are reset by releaseEgl.
     */
    public EGLContext gameContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface game_draw_surface = EGL14.EGL_NO_SURFACE;
    public EGLSurface game_read_surface = EGL14.EGL_NO_SURFACE;
    public EGLDisplay gameDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLSurface blitSurface = EGL14.EGL_NO_SURFACE;
    public EGLContext encodeContext = EGL14.EGL_NO_CONTEXT;
    public EGLConfig encodeConfig = null;

    public boolean gameSurfaceInited = false;
    public int gameWidth = 0;
    public int gameHeight = 0;
    public Surface mSurface = null;

    public SurfaceCapture dataThread;
    /**
     * Set to 5 by onStop; drawFrame drops that many frames before it blits again.
     */
    public int skipFrames = 0;
    /**
     * Set by resumeRecording and cleared by the first drawFrame after it, which checks whether the
     * game's EGL state has changed.
     */
    public boolean needResume = false;
    /**
     * Config key 100025, default 30, paces the capture loop: 1000 / 30 gives a wait of 33 ms
     * between ticks.
     */
    public final int captureFrameRate = ConfigStore.getInt(100025, 30);

    public MediaSurfaceEncoder(MediaMuxerWrapper muxer, Encoder.RecordCallback callback, int width, int height, int bitrate) {
        super(muxer, callback, width, height, bitrate);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onStop() {
        super.onStop();
        skipFrames = 5;
    }

    @Override
    public void startRecording() throws IOException {
        mSurface = prepareInputSurface("video/avc", 30);
        mediaCodec.start();
        worker.start();
        running = true;
        // running must be true before the thread starts, or its loop exits at once.
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
    }


    @Override
    public void onUpdate(long counter, int fps, int dropped) {
    }

    @Override
    public void resumeRecording() {
        super.resumeRecording();
        needResume = true;
        LogUtil.e(TAG, " resumeRecording ");
    }

    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "SurfaceCaptureThread start");
            while (running) {
                synchronized (lock) {
                    // While paused, the thread blocks on lock until it is notified. continue then
                    // checks every flag again from the top.
                    if (running && !stopRequested && paused) {
                        try {
                            lock.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                // The flags are checked again outside the lock, because they may have changed
                // after the wait.
                if (!running || stopRequested || paused) {
                    continue;
                }

                // The SurfaceCapture is built only on the first active pass. Its thread must
                // report ready before a handler is requested. An interrupt during that wait is
                // swallowed and the wait repeats.
                if (dataThread == null) {
                    dataThread = new SurfaceCapture(width, height, mSurface, callback);
                    // start the capture thread and wait until it is ready
                    SurfaceCapture capture = dataThread;
                    Thread captureThread = capture.thread;
                    if (captureThread != null) {
                        captureThread.setName("GR-GetDataThread");
                        capture.thread.start();
                        SurfaceCapture.SurfaceThread readyThread = capture.thread;
                        synchronized (readyThread.lock) {
                            while (!readyThread.ready) {
                                try {
                                    readyThread.lock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    LogUtil.i("PSR GetSurfaceData", "createVirtualDisplay");
                    Handler handler = dataThread.thread.awaitHandler();
                    handler.sendMessage(handler.obtainMessage(2));
                }

                int draw_delay = 1000 / captureFrameRate;
                // restartRequested leaves this loop without a stop, so the outer loop re-enters it
                // with the same SurfaceCapture.
                while (running && !stopRequested && !paused) {
                    if (restartRequested) {
                        break;
                    }
                    synchronized (lock) {
                        try {
                            // A notify on lock wakes the wait early, so a pause or stop is seen
                            // without waiting out the full delay. Any exception, including an
                            // interrupt, ends the loop.
                            lock.wait(draw_delay);
                            tickFrame();
                        } catch (Exception e) {
                            break;
                        }
                    }
                }

                // one more frame after the capture loop ends
                tickFrame();

                // Message 3 is sent on each pass where stopRequested is set; the outer loop keeps
                // running until running turns false.
                if (stopRequested) {
                    LogUtil.i("PSR GetSurfaceData", "release");
                    Handler handler = dataThread.thread.awaitHandler();
                    handler.sendMessage(handler.obtainMessage(3));
                }

            }

            // After the loop, message 4 goes to the capture thread, and the join waits for that
            // thread to end before the EGL state is cleared.
            if (dataThread != null) {
                LogUtil.i("PSR GetSurfaceData", "shutdown");
                Handler handler = dataThread.thread.awaitHandler();
                handler.sendMessage(handler.obtainMessage(4));
                try {
                    dataThread.thread.join();
                } catch (InterruptedException e) {
                    LogUtil.w("PSR GetSurfaceData", "Encoder thread join() was interrupted", e);
                }
            }
            gameContext = EGL14.EGL_NO_CONTEXT;
            game_draw_surface = game_read_surface = EGL14.EGL_NO_SURFACE;
            gameDisplay = EGL14.EGL_NO_DISPLAY;
            releaseEgl();

        }
    };

    // picks the config whose id matches the one of the game's draw surface
    public final EGLConfig chooseEglConfig() {
        // The attribute list is {EGL_CONFIG_ID, id of the game's draw surface, EGL_NONE}, so the
        // chosen config matches that surface. The result is null when eglChooseConfig fails, or
        // when nothing matches and configs[0] stays null.
        int[] configAttribs = new int[3];
        int[] values = new int[1];
        configAttribs[0] = EGL14.EGL_CONFIG_ID;
        EGL14.eglQuerySurface(gameDisplay, game_draw_surface, EGL14.EGL_CONFIG_ID, values, 0);
        configAttribs[1] = values[0];
        configAttribs[2] = EGL14.EGL_NONE;

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        return configs[0];
    }

    private void reportEglFailure(String step) {
        // The cast requires callback to be a RecordService.RecordCallbackSink. The method sends
        // status 1003, releases the service's resources and passes 1003 to the record listener if
        // one is set.
        RecordService.RecordCallbackSink sink = (RecordService.RecordCallbackSink) callback;
        LogUtil.i("PSR RecordService", step);
        RecordService.sendStatus(sink.service, 1003, new Object[0]);
        sink.service.releaseResources();
        OnRecordListener listener = RecordService.recordListener;
        if (listener != null) {
            listener.onRecordEvent(1, 1003, "");
        }
    }

    @Override
    public void drawFrame() {
        // No EGL work is done while paused or after a stop request, so the encoder state stays as
        // it was.
        if (paused || stopRequested) return;

        if (needResume) {
            needResume = false;
            // A different context or draw surface after a resume means the shared context is tied
            // to the old game state. releaseEgl clears gameSurfaceInited, so the setup below runs
            // again on this same call.
            if (!gameContext.equals(EGL14.eglGetCurrentContext())
                    || !game_draw_surface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
                LogUtil.e(TAG, "check game eglContext");
                EGLDisplay curDisplay = EGL14.eglGetCurrentDisplay();
                EGLSurface curDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface curRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                EGLContext curContext = EGL14.eglGetCurrentContext();
                releaseEgl();
                // releaseEgl binds the encoder's context; the game's is bound again for the capture below.
                EGL14.eglMakeCurrent(curDisplay, curDraw, curRead, curContext);
            }
        }

        // Setup waits until the capture thread has created its surface; until then the call does
        // nothing.
        if (!gameSurfaceInited && dataThread != null && dataThread.thread != null && dataThread.thread.surface != null) {
            gameContext = EGL14.eglGetCurrentContext();
            game_draw_surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            game_read_surface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            gameDisplay = EGL14.eglGetCurrentDisplay();

            if (gameContext == null
                    || game_draw_surface == null
                    || game_read_surface == null
                    || gameDisplay == null) {
                reportEglFailure("onGetGameEGLSurfaceFail");
            } else {
                int[] values = new int[1];
                // The game surface's size becomes the source rectangle of the blit.
                EGL14.eglQuerySurface(gameDisplay, game_draw_surface, EGL14.EGL_WIDTH, values, 0);
                gameWidth = values[0];
                EGL14.eglQuerySurface(gameDisplay, game_draw_surface, EGL14.EGL_HEIGHT, values, 0);
                gameHeight = values[0];

                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (display == EGL14.EGL_NO_DISPLAY) {
                    reportEglFailure("onGetDefaultDisplay");
                } else {
                    int[] version = new int[2];
                    // eglInitialize writes the major and minor EGL versions into slots 0 and 1.
                    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                        reportEglFailure("onInitializeDisplayFail");
                    } else {
                        //context
                        EGLConfig eglConfig = chooseEglConfig();
                        if (eglConfig != null) {
                            int[] contextAttribs = new int[]{
                                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                                    EGL14.EGL_NONE
                            };
                            // An ES 3 context is tried first, sharing objects with gameContext.
                            // The result is checked through eglGetError, not through the returned
                            // handle.
                            EGLContext eglContext = EGL14.eglCreateContext(display, eglConfig, gameContext, contextAttribs, 0);
                            if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                                encodeConfig = eglConfig;
                                encodeContext = eglContext;
                            }
                        }

                        // When ES 3 failed, a second attempt uses client version 2.
                        if (encodeContext == EGL14.EGL_NO_CONTEXT) {
                            eglConfig = chooseEglConfig();
                            if (eglConfig != null) {
                                int[] contextAttribs = new int[]{
                                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                        EGL14.EGL_NONE
                                };
                                EGLContext eglContext = EGL14.eglCreateContext(display, eglConfig, gameContext, contextAttribs, 0);
                                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                                    encodeConfig = eglConfig;
                                    encodeContext = eglContext;
                                }
                            }
                        }

                        if (encodeContext == EGL14.EGL_NO_CONTEXT) {
                            reportEglFailure("onCreateContextFail");
                        } else {
                            try {
                                int[] attribs = { EGL14.EGL_NONE };
                                // The window surface wraps the capture thread's surface. If
                                // creating it throws, encoding is stopped and blitSurface stays
                                // empty, so later calls skip the blit.
                                blitSurface = EGL14.eglCreateWindowSurface(display, encodeConfig, dataThread.thread.surface, attribs, 0);
                                LogUtil.e(TAG, " BlitSurface Create Success ");
                            } catch (Exception e) {
                                blitSurface = EGL14.EGL_NO_SURFACE;
                                ((RecordService.RecordCallbackSink)callback).stopEncoding();
                                gameSurfaceInited = true;
                            }
                        }
                    }
                }
            }
            // Marked done even when a step failed, so setup is not tried again until releaseEgl
            // resets the flag.
            gameSurfaceInited = true;
        }

        if (blitSurface != EGL14.EGL_NO_SURFACE) {
            if (skipFrames > 0) {
                skipFrames--;
                return;
            }

            // The blit surface is bound for drawing and the game's surface for reading, so the
            // blit reads the game's default framebuffer and writes the encoder's. If binding
            // fails, the frame is skipped.
            if (!EGL14.eglMakeCurrent(display, blitSurface, game_draw_surface, encodeContext)) {
                return;
            }

            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Scales the whole game frame to the encoder size with nearest filtering: for example,
            // 1920x1080 becomes 1280x720 when width and height are 1280 and 720.
            GLES30.glBlitFramebuffer(
                    0, 0, gameWidth, gameHeight,
                    0, 0, width, height,
                    GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST
            );

            // The swap presents the frame on the capture thread's surface.
            EGL14.eglSwapBuffers(display, blitSurface);

            // Binding the game's own display, surfaces and context again lets its rendering go on
            // as if nothing had happened.
            EGL14.eglMakeCurrent(gameDisplay, game_draw_surface, game_read_surface, gameContext);
        }

    }

    public void releaseEgl() {
        try {
            if (display != EGL14.EGL_NO_DISPLAY) {
                if (encodeContext != EGL14.EGL_NO_CONTEXT) {
                    // The encoder's context is bound before it is destroyed. Afterwards the
                    // finally block resets every encoder handle and gameSurfaceInited, even when a
                    // call throws, so the next drawFrame builds the state from scratch.
                    EGL14.eglMakeCurrent(display, blitSurface, blitSurface, encodeContext);
                    EGL14.eglDestroyContext(display, encodeContext);
                }
                if (blitSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, blitSurface);
                }
                EGL14.eglTerminate(display);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            blitSurface = EGL14.EGL_NO_SURFACE;
            encodeContext = EGL14.EGL_NO_CONTEXT;
            encodeConfig = null;
            display = EGL14.EGL_NO_DISPLAY;
            gameSurfaceInited = false;
        }
    }

}
