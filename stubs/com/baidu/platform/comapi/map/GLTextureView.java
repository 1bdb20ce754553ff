package com.baidu.platform.comapi.map;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import com.syvonix.stubs.map.MapPlane;

/**
 * Stand-in for the Baidu map SDK's GL texture view: here the plain placeholder view, with the
 * window-surface factory field a caller may replace to draw elsewhere.
 */
public class GLTextureView extends MapPlane.PlaceholderView {
    private GLSurfaceView.EGLWindowSurfaceFactory eglWindowSurfaceFactory;

    public GLTextureView(Context context, MapPlane.Surface surface) {
        super(context, surface);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
