/*
 * Wraps an Android Surface in an EGL window surface made by the base class. On release it destroys
 * the EGL surface and releases the Android Surface only when releaseSurface was set.
 */
package com.rallaria.srp.recorder;

import android.opengl.EGL14;
import android.view.Surface;

public class EglWindowSurface extends BaseEglSurface {
    public Surface surface;
    public boolean releaseSurface;


    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);

        this.setSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }


    public void release() {
        EGL14.eglDestroySurface(core.display, eglSurface);
        this.eglSurface = EGL14.EGL_NO_SURFACE;

        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
