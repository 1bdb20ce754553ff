/*
 * Supplies GLSurfaceView with an EGL window surface built on the Surface passed in, not on the
 * native window GLSurfaceView offers. If EGL throws IllegalArgumentException, null is returned;
 * destroySurface passes straight to EGL when egl is non-null.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.opengl.GLSurfaceView
import android.view.Surface
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

class EglWindowSurfaceFactory(private val surface: Surface?) : GLSurfaceView.EGLWindowSurfaceFactory {
    override fun createWindowSurface(
        egl: EGL10, display: EGLDisplay?, config: EGLConfig?, nativeWindow: Any?
    ): EGLSurface? {
        var result: EGLSurface? = null
        try {
            result = egl.eglCreateWindowSurface(display, config, surface, null)
        } catch (e: IllegalArgumentException) {
        }
        return result
    }

    override fun destroySurface(egl: EGL10?, display: EGLDisplay?, surface: EGLSurface?) {
        egl?.eglDestroySurface(display, surface)
    }
}
