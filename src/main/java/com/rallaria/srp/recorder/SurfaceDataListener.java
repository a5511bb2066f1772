/*
 * Frame callback for SurfaceCapture's SurfaceTexture. Each new image is latched; unless it comes
 * within SurfaceCapture.frameIntervalUs of the last drawn frame, it is drawn into the encoder
 * window surface and stamped with its capture time.
 */
package com.rallaria.srp.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class SurfaceDataListener implements SurfaceTexture.OnFrameAvailableListener {
    public final SurfaceCapture.SurfaceThread owner;

    public SurfaceDataListener(SurfaceCapture.SurfaceThread owner) {
        this.owner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Once message 3 has released the thread's objects, late callbacks stop here.
        if (owner.surfaceTexture == null) {
            LogUtil.w("PSR GetSurfaceData", "frameAvailableSoon, released already.");
            return;
        }

        long curt = System.nanoTime() / 1000L;
        // frames arriving faster than the configured interval are dropped
        boolean drop = false;
        // With a 16666 microsecond interval and frames arriving 10000 apart, the second frame is
        // dropped, and the third, 20000 after the last drawn frame, is drawn.
        if (owner.lastFrameTime != 0L) {
            long dt = curt - owner.lastFrameTime;
            if (dt < SurfaceCapture.frameIntervalUs) {
                drop = true;
            }
        }

        if (!drop) {
            owner.lastFrameTime = curt;
        }

        // The image is latched even when the frame is dropped, so the queued image is consumed.
        owner.surfaceTexture.updateTexImage();

        if (!drop) {
            try {
                owner.surfaceTexture.getTransformMatrix(owner.transformMatrix);

                owner.windowSurface.makeCurrent();
                GLES20.glViewport(0, 0, owner.width, owner.height);
                owner.program.drawFrame(owner.textureId, owner.transformMatrix);

                owner.renderTarget.render();

                owner.windowSurface.setPresentationTime(owner.surfaceTexture.getTimestamp());
                owner.windowSurface.swapBuffers();
            }
            catch (Exception e) {
                // The failure is logged with its stack trace, and only this frame is lost.
                LogUtil.e("PSR GetSurfaceData", "frameAvailableSoon exception", e);
            }
        }
    }
}
