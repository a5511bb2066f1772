/*
 * Draws a texture into an encoder input Surface on a dedicated RenderThread driven by the static
 * command queue. The constructor stores the callback in a static field, builds the thread and
 * clears leftover commands. In Vulkan mode it also hands the surface and the configured
 * render-target image to VulkanRTSdk. Setup results go back through the callback. The queue and
 * the callback are static, so all instances share them and the most recently constructed
 * renderer's callback is the one used.
 */
package com.rallaria.srp.recorder;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class RecordRenderer extends RecorderBase {

    public RenderThread renderThread;

    /**
     * Every setup path casts this to RecordService.RecordCallbackSink, so the listener passed in
     * must be of that type.
     */
    public static Encoder.RecordCallback renderListener;

    public long textureId = 0;

    /**
     * Set by the constructor when the Vulkan backend is configured.
     */
    public boolean vulkanReady = false;

    // -1 sets up rendering, -2 releases it, -3 stops the thread, positive values render a frame
    public static final LinkedBlockingQueue<Long> commandQueue = new LinkedBlockingQueue<>();

    /**
     * run calls initRender, renderFrame and release, so the EGL objects are made current and used
     * on this thread.
     */
    public static class RenderThread extends Thread {

        public final float[] mvpMatrix = new float[16];
        public int width , height;
        public EglCore eglCore;
        public OffscreenEglSurface eglRenderer;
        public EglWindowSurface frameRecorder;
        public Surface surface;
        public TextureDrawer drawer;
        public boolean useVulkan = false;

        @Override
        public void run() {

            LogUtil.i("PSR GetRenderTextureData","GetRenderTextureDataThread start");

            try {
                while (true) {
                    // Blocks until a command arrives; any value other than -1, -2 and -3,
                    // including 0, goes to renderFrame.
                    long command = commandQueue.take();
                    if (command == -1) {
                        initRender();
                    } else if (command == -2) {
                        release();
                    } else if (command == -3) {
                        break;
                    } else {
                        renderFrame(command);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the loop as -3 does, after logging.
                LogUtil.i("PSR GetRenderTextureData","Error:" + e.getMessage());
            }
        }

        public void initRender(){

            // In Vulkan mode, a false Init sends status 1003 to the service, releases the
            // service's resources and notifies recordListener if one is set. A thrown exception
            // reports onError, and otherwise onSetupSuccess is reported.
            if(useVulkan){
                try {
                    if(!VulkanRTSdk.getInstance().Init()){
                        RecordService.RecordCallbackSink sink = (RecordService.RecordCallbackSink) renderListener;
                        LogUtil.i("PSR RecordService","RenderTexture not set correct,check setCaptureTexture");
                        RecordService.sendStatus(sink.getService(), 1003, new Object[0]);
                        sink.getService().releaseResources();
                        OnRecordListener recordListener = RecordService.recordListener;
                        if(recordListener != null){
                            recordListener.onRecordEvent(1, 1003, "CreateVulkanDisplayFail");
                        }
                        return;
                    }
                }catch (Exception e){
                    ((RecordService.RecordCallbackSink)(renderListener)).onError();
                    return;
                }
                ((RecordService.RecordCallbackSink)(renderListener)).onSetupSuccess();
                return;
            }else {
                // Setup runs only while eglCore is null, so a repeated -1 with no -2 in between
                // does nothing and sends no callback.
                if (eglCore == null) {

                    // A failure creating the context or offscreen surface reports onSetupFailed,
                    // while a failure in the steps after it reports onError.
                    try {
                        // Creates a context shared with the EGLContext stored under config key
                        // 102201, with flags asking for a recordable config and trying GLES3. The
                        // offscreen surface is width by height.
                        eglCore = new EglCore((EGLContext) ConfigStore.values.get(102201), EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
                        eglRenderer = new OffscreenEglSurface(eglCore, width, height);
                    } catch (Exception e) {
                        ((RecordService.RecordCallbackSink)(renderListener)).onSetupFailed();
                        LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                        return;
                    }
                    try {
                        // The offscreen surface is made current first, so the drawer is created
                        // with this thread's context current. Then the encoder Surface is wrapped
                        // as a window surface.
                        eglRenderer.makeCurrent();

                        // Setup GL
                        drawer = createDrawer();

                        frameRecorder = new EglWindowSurface(eglCore, surface, false);
                    } catch (Exception e) {
                        ((RecordService.RecordCallbackSink)(renderListener)).onError();
                        return;
                    }
                    ((RecordService.RecordCallbackSink)(renderListener)).onSetupSuccess();
                    return;
                }
            }
        }

        /**
         * In Vulkan mode only CleanUp runs. Otherwise the surfaces and drawer go before the
         * EglCore, and each field is nulled so that a later -1 passes the eglCore null check and
         * builds everything again.
         */
        public void release() {

            if(useVulkan){
                VulkanRTSdk.getInstance().CleanUp();
                return;
            }
            else if (frameRecorder != null) {
                frameRecorder.release();
                frameRecorder = null;
            }
            if (eglRenderer != null) {
                eglRenderer.release();
                eglRenderer = null;
            }

            if (drawer != null) {
                drawer.release(true);
                drawer = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
        }

        public void renderFrame(long textureId){

            // In Vulkan mode every frame command renders, whatever its value.
            if(useVulkan){
                VulkanRTSdk.getInstance().Render();
                return;
            }

            // Only positive texture ids are drawn, and only after setup has created frameRecorder;
            // other commands are dropped.
            if(textureId > 0) {
                if (frameRecorder != null) {
                    try {
                        // Draws the texture with the identity matrix over a width by height
                        // viewport, then stamps System.nanoTime as the presentation time. The swap
                        // passes the frame to the encoder surface. A failure drops only this
                        // frame.
                        frameRecorder.makeCurrent();
                        GLES20.glViewport(0, 0, width, height);
                        drawer.drawFrame((int) textureId, mvpMatrix);
                        frameRecorder.setPresentationTime(System.nanoTime());
                        frameRecorder.swapBuffers();
                    } catch (Exception e) {
                        LogUtil.e("PSR GetRenderTextureData",e.getMessage());
                    }
                }
            }
        }

        public RenderThread(int width,int height,Surface surface) {
            this.width = width;
            this.height = height;
            this.surface = surface;
            Matrix.setIdentityM(mvpMatrix, 0);
            // The backend is read once here, so changing the config later does not switch this
            // thread's backend.
            useVulkan = ConfigStore.getInt(103202, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan;
        }

        /**
         * Returns the existing drawer if one is set. Otherwise it picks one of eight shader modes
         * from three config values: BGRA or any other format, the gamma color space or any other,
         * and the Y-flip flag. E.g. BGRA, a non-gamma target and yFlip true select
         * TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP.
         */
        public TextureDrawer createDrawer(){
            if (this.drawer != null) {
                return this.drawer;
            }

            int dstTarget = ConfigStore.getInt(103206, RecorderTypeMgr.ColorSpace_Gamma);
            boolean yFlip = ConfigStore.getBoolean(103207, false);
            int transType = ConfigStore.getInt(103208, RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_RGBA);

            ShaderProgram.ShaderMode mode;
            if (transType == RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_BGRA) {
                if (dstTarget == RecorderTypeMgr.ColorSpace_Gamma) {
                    mode = yFlip ? ShaderProgram.ShaderMode.TEXTURE_2D_BGRA_YFLIP : ShaderProgram.ShaderMode.TEXTURE_2D_BGRA;
                } else {
                    mode = yFlip ? ShaderProgram.ShaderMode.TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP : ShaderProgram.ShaderMode.TEXTURE_2D_BGRA_GAMMA_CORRECTION;
                }

            } else {
                if (dstTarget == RecorderTypeMgr.ColorSpace_Gamma) {
                    mode = yFlip ? ShaderProgram.ShaderMode.TEXTURE_2D_YFLIP : ShaderProgram.ShaderMode.TEXTURE_2D;
                } else {
                    mode = yFlip ? ShaderProgram.ShaderMode.TEXTURE_2D_GAMMA_CORRECTION_YFLIP : ShaderProgram.ShaderMode.TEXTURE_2D_GAMMA_CORRECTION;

                }
            }

            return new TextureDrawer(new ShaderProgram(mode));
        }
    }

    public RecordRenderer(int width, int height, Surface surface, Encoder.RecordCallback listener) {

        renderListener = listener;
        renderThread = new RenderThread(width, height, surface);
        // Read from config key 102202, defaulting to 0 when unset.
        textureId = ConfigStore.getLong(102202, 0L);
        LogUtil.i("PSR GetRenderTextureData","===========mTextureId:" + textureId);
        // Clears commands left by an earlier renderer, since the queue is static.
        commandQueue.clear();

        if(ConfigStore.getInt(103202, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan) {
            vulkanReady = true;
            VulkanRTSdk.getInstance().SetCodecSurface(surface);
            int texWidth = ConfigStore.getInt(103204, 0);
            int texHeight = ConfigStore.getInt(103205, 0);
            // The render-target image is set only when the texture id and both configured texture
            // sizes are nonzero; otherwise they are just logged.
            if (textureId != 0 && texWidth != 0 && texHeight != 0) {
                VulkanRTSdk.getInstance().SetRTVkImage(textureId, texWidth, texHeight);
            } else {
                LogUtil.i("PSR GetRenderTextureData", "TextureId:" + textureId + " texWidth:" + texWidth + " texHeight:" + texHeight);
            }
        }
    }
}
