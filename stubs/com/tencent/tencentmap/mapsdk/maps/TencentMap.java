package com.tencent.tencentmap.mapsdk.maps;

import com.syvonix.stubs.map.BaseMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

/**
 * Stand-in for the Tencent map SDK's map: the shared stand-in map ({@link BaseMap}) with this
 * SDK's types and camera listener; turning the own position on activates its location source,
 * which then hands in positions; a tap on the map is told to its gesture listener too.
 */
public class TencentMap extends BaseMap<LatLng, CameraPosition, CameraUpdate, BitmapDescriptor, Marker, MarkerOptions,
        UiSettings, MyLocationStyle> {
    public static final int MAP_TYPE_NORMAL = 1000;
    public static final int MAP_TYPE_SATELLITE = 1011;
    public static final int MAP_TYPE_NIGHT = 1013;

    /** Told when the camera moves and when it has stopped. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    /** Told the coordinate of a tap on the map. */
    public interface OnMapClickListener extends MapClick<LatLng> {
    }

    /** Told each new own position. */
    public interface OnMyLocationChangeListener extends MyLocationChange {
    }

    /** Told a tap on a marker; true when handled. */
    public interface OnMarkerClickListener extends MarkerClick<Marker> {
    }

    /** Told a tap on a marker's info window, and where on the screen the window was tapped. */
    public interface OnInfoWindowClickListener extends InfoWindowClick<Marker> {
        void onInfoWindowClickLocation(int x, int y, int width, int height);
    }

    /** Makes a marker's info window. */
    public interface InfoWindowAdapter extends InfoWindows<Marker> {
    }

    private OnCameraChangeListener cameraListener;
    private LocationSource locationSource;
    private TencentMapGestureListener gestureListener;
    private float centerProportionX = 0.5f, centerProportionY = 0.5f;

    public TencentMap(CameraPosition camera) {
        super(camera != null ? camera : new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f),
                MAP_TYPE_NORMAL, new UiSettings(), new MyLocationStyle(), CameraPosition::new, LatLng::new);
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

    /** Turning the own position on activates the location source, which then hands in positions. */
    @Override
    public void setMyLocationEnabled(boolean e) {
        if (e == isMyLocationEnabled()) {
            return;
        }
        super.setMyLocationEnabled(e);
        if (locationSource != null) {
            if (e) {
                locationSource.activate(this::setMyLocation);
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public void setLocationSource(LocationSource s) {
        locationSource = s;
    }

    public void setTencentMapGestureListener(TencentMapGestureListener l) {
        gestureListener = l;
    }

    /**
     * The proportions are stored but never read in this stub, unlike Tencent's map, which places
     * the camera target at that fraction of the view.
     */
    public void setCameraCenterProportion(float x, float y) {
        centerProportionX = x;
        centerProportionY = y;
    }

    @Override
    protected Marker newMarker(MarkerOptions options) {
        return new Marker(options, this);
    }

    @Override
    protected void cameraMoved(CameraPosition c) {
        // This stub reports each move once, as both change and finish at the same position, unlike
        // Tencent's map, which also reports the positions passed during gestures and animations.
        if (cameraListener != null) {
            cameraListener.onCameraChange(c);
            cameraListener.onCameraChangeFinished(c);
        }
    }

    @Override
    public void onTap(float x, float y) {
        // A tap here gives only onDown and onUp at one point, while Tencent's map also reports
        // single taps and other gestures to this listener.
        if (gestureListener != null) {
            gestureListener.onDown(x, y);
            gestureListener.onUp(x, y);
        }
        super.onTap(x, y);
    }
}
