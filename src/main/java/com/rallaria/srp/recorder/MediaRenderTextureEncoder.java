/*
 * Video encoder that records from a render texture rather than the screen. A capture thread
 * prepares the codec input surface, builds a RecordRenderer on it, and ticks frames at frameRate.
 * Meanwhile the renderer's own data thread consumes the static RecordRenderer.commandQueue.
 * Texture ids offered to that queue request frames, and -1, -2 and -3 are queued at renderer
 * start, on stop and at teardown. requestFrame and changeCaptureTexture feed the queue from other
 * threads, while the static LOCK keeps codec setup, frame ticks and codec release from
 * overlapping. A pause keeps the renderer and codec, whereas a stop or release tears the codec
 * down.
 */
package com.rallaria.srp.recorder;

import android.annotation.SuppressLint;
import android.view.Surface;

import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

@SuppressLint("NewApi")
public class MediaRenderTextureEncoder extends MediaVideoEncoderBase {
    public int frameRate ;

    /**
     * Static, so every instance shares it: codec setup, each frame tick and codec release all hold
     * it.
     */
    public static final Object LOCK = new Object();
    public RecordRenderer textureReader;

    public MediaRenderTextureEncoder(final MediaMuxerWrapper muxer, final Encoder.RecordCallback callback, final int width, final int height, final int bitrate) {
        super(muxer, callback, width, height, bitrate);
        // Frames per second, defaulting to 30. It is used as 1000/frameRate ms per tick (30
        // gives 33 ms), so it must not be 0.
        frameRate =ConfigStore.getInt(100025,30);
    }

    @Override
    public void start() {
        // Set before the thread starts, so the capture loop does not exit on its first check.
        running = true;
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
    }

    public Surface surface;

    @Override
    public void clearFrames() {
        // The command queue is static and shared; pending requests are dropped only once a
        // renderer exists.
        if(textureReader!=null) {
            RecordRenderer.commandQueue.clear();
        }
    }
    @Override
    public void requestFrame() {
        if(running && textureReader!=null){
            // Once Vulkan is ready, the current id is queued as is. Before that, a zero id is
            // filled from config entry 102202, and an id that is still zero queues nothing, so no
            // frame is requested.
            if (textureReader.vulkanReady) {
                RecordRenderer.commandQueue.offer(textureReader.textureId);
            } else {
                if (textureReader.textureId == 0) {
                    textureReader.textureId = ConfigStore.getLong(102202,0);
                }
                if (textureReader.textureId != 0) {
                    RecordRenderer.commandQueue.offer(textureReader.textureId);
                }
            }
        }
    }
    @Override
    public void releaseEncoder(){
        LogUtil.e("PSR MediaRenderTextureEncoder", "release");
        if(textureReader!=null){
            // In the Vulkan render environment the Vulkan SDK is paused before the codec is
            // released; the OpenGL default adds no step.
            int renderEnv=ConfigStore.getInt(103202,RecorderTypeMgr.ENV_OpenGL);
            if(renderEnv==RecorderTypeMgr.ENV_Vulkan) {
                LogUtil.e("PSR GetRenderTextureData", "RenderPause");
                VulkanRTSdk.getInstance().Pause();
            }
        }
        // Held so the release cannot run during codec setup or between the capture thread's frame
        // ticks.
        synchronized (LOCK) {
           super.releaseEncoder();
        }
    }
    @Override
    public void changeCaptureTexture(long textureID, int width, int height) {
        if (running && textureReader != null) {
            // Only a different id replaces the current one and clears queued requests that carry
            // the old id; the same id changes nothing.
            if (textureReader.textureId != textureID) {
                textureReader.textureId = textureID;
                LogUtil.v("PSR GetRenderTextureData", "changeCaptureTexture: mTextureId:" + textureReader.textureId);
                RecordRenderer.commandQueue.clear();
            }
        }
    }

    @Override
    public void release() {
        // Clearing running after the base release makes the capture loop fall through to teardown
        // on its next check.
        super.release();
        running=false;
    }

    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("PSR MediaRenderTextureEncoder", "RenderTextureCaptureThread start");
            try {
                synchronized (LOCK) {
                    // Runs on the capture thread under LOCK, so releaseEncoder cannot interleave
                    // with codec setup.
                    surface = prepareInputSurface("video/avc", 30);
                    mediaCodec.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            while (running) {

                synchronized (lock) {
                    // While paused, the thread waits on lock until resume or release notifies it; a
                    // release goes on to the teardown below. An interrupt ends the thread.
                    if (running && !stopRequested && paused) {
                        try {
                            lock.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        if (!stopRequested) continue;
                    }
                }
                if (running && !stopRequested && !paused) {
                    if (textureReader == null) {
                        // The renderer is built lazily on the first unpaused pass and reused after
                        // each resume.
                        textureReader = new RecordRenderer(width, height, surface, callback);
                        // start the renderer's data thread
                        try {
                            Thread dataThread = textureReader.renderThread;
                            if (dataThread != null) {
                                dataThread.setName("GR-GetDataThread");
                                textureReader.renderThread.start();
                            }
                        } catch (Exception e) {
                            LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                        }
                        // -1 is queued once, right after the renderer is created and ahead of any
                        // frame request.
                        RecordRenderer.commandQueue.offer(-1L);
                    }
                    // Integer division: 30 fps gives 33 ms, and 60 gives 16.
                    final int frameTime=1000/frameRate;
                    // restartRequested also ends the tick loop; the outer loop then runs again
                    // without rebuilding the renderer.
                    while (running && !stopRequested && !paused&& !restartRequested) {
                        synchronized (LOCK) {
                            try {
                                // Each tick waits up to frameTime on LOCK, so a notify on LOCK
                                // brings the tick early. Any exception, an interrupt included,
                                // ends the tick loop.
                                LOCK.wait(frameTime);
                                tickFrame();
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }

                    // A final tick runs after the loop, whatever ended it.
                    tickFrame();
                    if(stopRequested){
                        // On stop, pending frame requests are dropped before -2 is queued.
                        RecordRenderer.commandQueue.clear();
                        RecordRenderer.commandQueue.offer(-2L);
                    }
                }
                // Only a stop tears down; a pause keeps the renderer and the codec for the resume.
                boolean stopping = stopRequested || !running;
                if (textureReader != null && stopping) {
                    RecordRenderer.commandQueue.offer(-3L);
                }
                synchronized (LOCK) {
                    if (mediaCodec != null && stopping) {
                        try {
                            // If stop throws, the codec is still released and the field nulled, so
                            // a later pass skips this block.
                            mediaCodec.stop();
                            mediaCodec.release();
                            mediaCodec = null;
                        } catch (Exception e) {
                            if (mediaCodec != null) {
                                mediaCodec.release();
                            }
                            mediaCodec = null;
                        }
                    }
                }

            }

        }
    };




}
