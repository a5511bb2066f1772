/*
 * Frame callback for ScreenDataCapture's SurfaceTexture. It draws the newest image into the
 * encoder's window surface, but skips frames that arrive sooner than
 * ScreenDataCapture.minFrameInterval after the last drawn one.
 */
package com.rallaria.srp.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class ScreenFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final ScreenDataCapture.ScreenDataThread mOwner;

    public ScreenFrameListener(ScreenDataCapture.ScreenDataThread owner) {
        mOwner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Message 3 sets surfaceTexture to null on release, so late callbacks stop here.
        if (mOwner.surfaceTexture == null) {
            LogUtil.w("PSR GetScreenData", "frameAvailableSoon, released already.");
            return;
        }

        long curt = System.nanoTime() / 1000L;

        // frames arriving faster than the configured interval are dropped
        boolean drop = false;
        // With a 33333 microsecond interval and the last frame drawn at 1000000, a frame at
        // 1020000 has dt 20000 and is dropped. lastFrameTime stays unchanged, so a frame at
        // 1040000, with dt 40000, is drawn.
        if (mOwner.lastFrameTime != 0L) {
            long dt = curt - mOwner.lastFrameTime;
            if (dt < ScreenDataCapture.minFrameInterval) {
                drop = true;
            }
        }

        if (!drop) {
            mOwner.lastFrameTime = curt;
        }

        // The image is latched even for dropped frames, so the queued image is consumed rather
        // than left pending.
        mOwner.surfaceTexture.updateTexImage();

        if (!drop) {
            try {
                mOwner.surfaceTexture.getTransformMatrix(mOwner.transformMatrix);

                mOwner.windowSurface.makeCurrent();
                GLES20.glViewport(0, 0, mOwner.width, mOwner.height);
                mOwner.program.drawFrame(mOwner.textureId, mOwner.transformMatrix);

                mOwner.renderTarget.render();

                // The encoder frame is stamped with the SurfaceTexture's capture timestamp in
                // nanoseconds.
                mOwner.windowSurface.setPresentationTime(mOwner.surfaceTexture.getTimestamp());
                mOwner.windowSurface.swapBuffers();
            }
            catch (Exception e) {
                // A draw failure only loses this frame; lastFrameTime has already advanced.
                LogUtil.e("PSR GetScreenData", "frameAvailableSoon exception");
            }
        }
    }
}
