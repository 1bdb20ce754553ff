package com.amap.api.maps;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.syvonix.stubs.map.BaseMap;

/**
 * Stand-in for the AMap 3D map SDK's map: the shared stand-in map ({@link BaseMap}) with this
 * SDK's types, start options, camera listener and point-of-interest listener.
 */
public class AMap extends BaseMap<LatLng, CameraPosition, CameraUpdate, BitmapDescriptor, Marker, MarkerOptions,
        UiSettings, MyLocationStyle> {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;

    /** Told when the camera moves and when it has stopped. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    /** Told a tap on a point of interest of the base map. */
    public interface OnPOIClickListener {
        void onPOIClick(Poi poi);
    }

    /** Told a tap on a marker; true when handled. */
    public interface OnMarkerClickListener extends MarkerClick<Marker> {
    }

    /** Told a tap on a marker's info window. */
    public interface OnInfoWindowClickListener extends InfoWindowClick<Marker> {
    }

    /** Makes a marker's info window. */
    public interface InfoWindowAdapter extends InfoWindows<Marker> {
    }

    private OnCameraChangeListener cameraListener;
    /**
     * Nothing reads this listener, so taps on points of interest never reach it in this stub,
     * unlike the AMap SDK, which reports them.
     */
    private OnPOIClickListener poiListener;

    public AMap(AMapOptions options) {
        super(options != null && options.camera != null ? options.camera
                : new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f),
                MAP_TYPE_NORMAL, new UiSettings(), new MyLocationStyle(), CameraPosition::new, LatLng::new);
        if (options != null) {
            UiSettings ui = getUiSettings();
            ui.setTiltGesturesEnabled(options.tilt);
            ui.setZoomGesturesEnabled(options.zoom);
            ui.setZoomControlsEnabled(options.zoomControls);
            ui.setScrollGesturesEnabled(options.scroll);
            ui.setRotateGesturesEnabled(options.rotate);
        }
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return addShape(r -> new Polyline(options, r));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return addShape(r -> new Polygon(options, r));
    }

    public Circle addCircle(CircleOptions options) {
        return addShape(r -> new Circle(options, r));
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public void setOnPOIClickListener(OnPOIClickListener l) {
        poiListener = l;
    }

    @Override
    protected Marker newMarker(MarkerOptions options) {
        return new Marker(options, this);
    }

    @Override
    protected void cameraMoved(CameraPosition c) {
        // Each move gives one change call and then its finish call, both with the end camera. The
        // AMap SDK also reports the positions in between while a gesture or animation runs.
        if (cameraListener != null) {
            cameraListener.onCameraChange(c);
            cameraListener.onCameraChangeFinish(c);
        }
    }
}
