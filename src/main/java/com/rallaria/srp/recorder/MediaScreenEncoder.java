/*
 * Video encoder that records the device screen through a MediaProjection virtual display.
 * startRecording starts the codec and a capture thread, waits for a signal, and then creates the
 * virtual display. When a watermark is configured, the display targets ScreenDataCapture's shared
 * surface; otherwise it targets the codec input surface directly. The capture thread ticks frames
 * at frameRate until a pause, stop or release, and it drives ScreenDataCapture with handler
 * messages 2, 3 and 4. At the end it releases the display and stops the projection. The static
 * LOCK pairs startRecording's direct path with the thread's start signal and its final notifyAll.
 */
package com.rallaria.srp.recorder;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * Encoder for recording screen
 */
@SuppressLint("NewApi")
public class MediaScreenEncoder extends MediaVideoEncoderBase {

    public static final Object LOCK = new Object();
    public MediaProjection mediaProjection;
    public final int densityDpi;
    public boolean useProjection;

    public int frameRate;
    public MediaScreenEncoder(final MediaMuxerWrapper muxer, final Encoder.RecordCallback callback, final MediaProjection projection,
                              final int width, final int height, final int density, final int bitrate) {
        super(muxer, callback, width, height, bitrate);
        mediaProjection = projection;
        densityDpi = density;
        String userWaterMaskFile = ConfigStore.getString(100018);
        boolean isWaterMask = DefaultSettings.instance.isWaterMaskEnabled();
        // ScreenDataCapture is used when a user watermark file is set or the default watermark is
        // on. With an empty file and the watermark off, the display writes straight into the codec
        // surface.
        useProjection = !userWaterMaskFile.isEmpty() || isWaterMask;
        // Defaults to 30 fps; the capture loop divides 1000 by it, so it must not be 0.
        frameRate = ConfigStore.getInt(100025, 30);
    }

    public Surface inputSurface;
    public ScreenDataCapture screenReader;
    public VirtualDisplay virtualDisplay;

    @Override
    public void startRecording() throws IOException {
        // The codec input surface is prepared and started on the caller's thread, before the
        // capture thread exists.
        inputSurface = prepareInputSurface("video/avc", 30);
        mediaCodec.start();
        running = true;
        // The capture thread starts while the lock is held, so its notify can't come before the wait.
        if (useProjection) {
            synchronized (ScreenDataCapture.syncLock) {
                try {
                    new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
                    // wait releases syncLock so the new thread can proceed; the virtual display is
                    // created only after a notify on syncLock.
                    ScreenDataCapture.syncLock.wait();
                    // Mirrors the screen at the encoder's width, height and density into the
                    // shared surface.
                    virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                            width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            ScreenDataCapture.sharedSurface, null, null);
                    LogUtil.i("PSR MediaScreenEncoder", "mediaProjection surface set");
                } catch (Exception e) {
                    ((RecordService.RecordCallbackSink) callback).onCaptureFailed();
                    LogUtil.e("PSR MediaScreenEncoder", "createVirtualDisplay failed.");
                }
            }
        } else {
            synchronized (LOCK) {
                try {
                    new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
                    // The capture thread notifies LOCK on each unpaused pass, and only then is the
                    // display attached to the codec input surface. Any exception reports capture
                    // failure to the callback.
                    LOCK.wait();
                    virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                            width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            inputSurface, null, null);
                } catch (Exception e) {
                    ((RecordService.RecordCallbackSink) callback).onCaptureFailed();
                }
            }
        }
    }
    /**
     * Frames come from the virtual display, so the frame and texture hooks below have nothing to
     * do.
     */
    @Override
    public void clearFrames() {
    }
    @Override
    public void requestFrame() {
    }


    @Override
    public void changeCaptureTexture(long textureID, int width, int height) {
        //ignore
    }

    @Override
    public void release() {
        // Clearing running after the base release makes the capture loop leave and run its
        // teardown.
        super.release();
        running = false;
    }

    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("PSR MediaScreenEncoder", "ScreenCaptureThread start");
            while (running) {
                synchronized (lock) {
                    // While paused, the thread waits on lock. An interrupt ends the loop and
                    // goes on to teardown.
                    if (running && !stopRequested && paused) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                        // After any wake-up, the loop re-checks all flags from the top, including
                        // when a stop caused the wake-up.
                        continue;
                    }
                }
                if (running && !stopRequested && !paused) {
                    if (useProjection) {
                        // ScreenDataCapture is created once, on the first unpaused pass. After
                        // startAndAwait, message 2 goes to its data thread through the handler
                        // from awaitHandler.
                        if (screenReader == null) {
                            screenReader = new ScreenDataCapture(mediaProjection, width, height, densityDpi,
                                    inputSurface, callback);
                            screenReader.startAndAwait();
                            LogUtil.i("PSR GetScreenData", "createVirtualDisplay");
                            Handler handler = screenReader.dataThread.awaitHandler();
                            handler.sendMessage(handler.obtainMessage(2));
                        }
                    } else {
                        synchronized (LOCK) {
                            // Direct mode wakes startRecording so it can create the virtual
                            // display. This notify and onCaptureReady repeat on every unpaused
                            // pass, so they fire again after each resume.
                            LOCK.notify();
                        }
                        ((RecordService.RecordCallbackSink) callback).onCaptureReady();
                    }
                    // Integer division: 30 fps gives 33 ms per tick.
                    final int frameTime = 1000 / frameRate;
                    while (running && !stopRequested && !paused) {
                        // A restart request leaves the tick loop without any teardown, and the
                        // outer loop starts a new pass.
                        if (restartRequested) break;
                        synchronized (lock) {
                            try {
                                // Waits up to frameTime on lock, so a notify on lock brings the
                                // tick early; any exception ends the tick loop.
                                lock.wait(frameTime);
                                tickFrame();
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                    // A last tick runs after the loop, whatever ended it.
                    tickFrame();
                    if (useProjection && stopRequested) {
                        LogUtil.i("PSR GetScreenData", "release");
                        // screenReader is non-null here because this branch created it before
                        // ticking; message 3 goes to its data thread on stop.
                        Handler handler = screenReader.dataThread.awaitHandler();
                        handler.sendMessage(handler.obtainMessage(3));
                    }
                }
            }
            // Message 4 is sent and the data thread joined, so ScreenDataCapture finishes before
            // the display and projection are released.
            if (useProjection) {
                if (screenReader != null) {
                    LogUtil.i("PSR GetScreenData", "shutdown");
                    Handler handler = screenReader.dataThread.awaitHandler();
                    handler.sendMessage(handler.obtainMessage(4));
                    try {
                        screenReader.dataThread.join();
                    } catch (InterruptedException e) {
                        LogUtil.w("PSR GetScreenData", "Encoder thread join() was interrupted", e);
                    }
                }
            }
            try {
                if (virtualDisplay != null) {
                    // The virtual display is released before the projection is stopped; a failure
                    // in either is only logged.
                    virtualDisplay.release();
                }
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
            } catch (Exception e) {
                LogUtil.e("PSR MediaScreenEncoder", "mMediaProjection stop fail:" + e.getMessage());
            } finally {
                synchronized (LOCK) {
                    // Runs in every case, waking any thread still waiting on LOCK in
                    // startRecording's direct path.
                    LOCK.notifyAll();
                }
            }
        }
    };

}
