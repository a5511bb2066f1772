package com.rallaria.srp.recorder;

import android.opengl.EGL14;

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
        EGL14.eglDestroySurface(core.display, eglSurface);
        // Marks the surface as gone so later code sees EGL_NO_SURFACE.
        this.eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
