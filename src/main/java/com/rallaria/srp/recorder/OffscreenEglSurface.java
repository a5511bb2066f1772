package com.rallaria.srp.recorder;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public class OffscreenEglSurface extends BaseEglSurface {

    /**
     * The surface is created at once with the given size, and the environment is shared with the
     * caller.
     */
    public OffscreenEglSurface(EglCore core, int width, int height) {
        super(core);
        createOffscreenSurface(width, height);
    }

    // destroys the surface and leaves the EGL environment untouched
    public void release() {
        EglCore core = this.core;
        EGLSurface surface = this.eglSurface;
        EGL14.eglDestroySurface(core.display, surface);
        // Marks the surface as gone so later code sees EGL_NO_SURFACE.
        this.eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
