package com.rallaria.srp.recorder;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * One EGL surface of an EglCore: a window surface over a Surface, or an offscreen pbuffer.
 */
public class BaseEglSurface {
    public EglCore core;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public BaseEglSurface(EglCore core) {
        this.core = core;
    }

    public void setSurface(Surface surface) {
        eglSurface = core.createWindowSurface(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        eglSurface = core.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        core.makeCurrent(eglSurface);
    }

    /** nsecs is the frame time in nanoseconds that the encoder receives. */
    public void setPresentationTime(long nsecs) {
        core.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return core.swapBuffers(eglSurface);
    }
}
