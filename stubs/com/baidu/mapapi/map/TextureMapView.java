package com.baidu.mapapi.map;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.baidu.platform.comapi.map.MapTextureView;
import com.syvonix.stubs.map.MapPlane;

/** Stand-in for the Baidu map SDK's texture map view: a frame holding the map's drawing view, its logo place and scale switch. */
public class TextureMapView extends FrameLayout {
    private final BaiduMap map;
    private LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;
    private boolean scaleShown;

    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
        MapPlane.context = context.getApplicationContext();
        map = new BaiduMap(options);
        MapTextureView v = new MapTextureView(context, map) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                map.onTouch(event);
                return super.onTouchEvent(event);
            }
        };
        map.attach(v);
        addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scaleShown = options == null || options.scale;
    }

    public BaiduMap getMap() {
        return map;
    }

    public void setLogoPosition(LogoPosition p) {
        logoPosition = p;
    }

    public void showScaleControl(boolean s) {
        scaleShown = s;
    }

    /**
     * An empty body in this stub, so nothing is released, unlike the Baidu map SDK, where this
     * call frees the map view.
     */
    public void onDestroy() {
    }
}
