package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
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
import com.syvonix.stubs.map.MapPlane;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent map SDK's map: keeps the camera, the overlays (markers, lines,
 * polygons, circles), the switches and the listeners that the calls set, moves the camera at once
 * on a camera change, answers projections from its camera and view size, and hands a tap on its
 * placeholder view to the marker under it or to the map-click listener.
 */
public class TencentMap implements Marker.Owner, MapPlane.Surface {
    public static final int MAP_TYPE_NORMAL = 1000;
    public static final int MAP_TYPE_SATELLITE = 1011;
    public static final int MAP_TYPE_NIGHT = 1013;

    /** Told when the map has loaded. */
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    /** Told the coordinate of a tap on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    /** Told when the camera moves and when it has stopped. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    /** Told each new own position. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Told a tap on a marker; true when handled. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told a tap on a marker's info window. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told the touches on the map. */
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    /** Makes a marker's info window. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Told the end of a camera animation. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private CameraPosition camera;
    private int width, height;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoom = 3f, maxZoom = 20f;
    private boolean traffic, buildings = true, mapText = true, myLocationEnabled;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private Location myLocation;
    private int centerX = -1, centerY = -1;
    private OnMapLoadedListener loadedListener;
    private OnMapClickListener clickListener;
    private OnCameraChangeListener cameraListener;
    private LocationSource locationSource;
    private TencentMapGestureListener gestureListener;
    private float centerProportionX = 0.5f, centerProportionY = 0.5f;
    private OnMyLocationChangeListener myLocationListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapTouchListener touchListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View view;
    private boolean loaded;

    public TencentMap(CameraPosition camera) {
        this.camera = camera != null ? camera : new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    }

    /** The placeholder view showing this map; its first size loads the map. */
    public View attach(android.content.Context context) {
        view = new MapPlane.PlaceholderView(context, this);
        return view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.rule.apply(camera, width, height, minZoom, maxZoom);
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinished(camera);
        }
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, this);
        markers.add(m);
        changed();
        return m;
    }

    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> list, boolean moveToCenter) {
        ArrayList<Marker> out = new ArrayList<>();
        for (MarkerOptions o : list) {
            out.add(addMarker(o));
        }
        return out;
    }

    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] p = new Polyline[1];
        p[0] = new Polyline(options, () -> polylines.remove(p[0]));
        polylines.add(p[0]);
        return p[0];
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon[] p = new Polygon[1];
        p[0] = new Polygon(options, () -> polygons.remove(p[0]));
        polygons.add(p[0]);
        return p[0];
    }

    public Circle addCircle(CircleOptions options) {
        Circle[] c = new Circle[1];
        c[0] = new Circle(options, () -> circles.remove(c[0]));
        circles.add(c[0]);
        return c[0];
    }

    /** The lines, polygons and circles on the map. */
    public List<Object> getOverlays() {
        List<Object> all = new ArrayList<>(polylines);
        all.addAll(polygons);
        all.addAll(circles);
        return all;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int t) {
        mapType = t;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMinZoomLevel(float z) {
        minZoom = z;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMaxZoomLevel(float z) {
        maxZoom = z;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean t) {
        traffic = t;
    }

    public void showBuildings(boolean b) {
        buildings = b;
    }

    public void showMapText(boolean t) {
        mapText = t;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning the own position on activates the location source, which then hands in positions. */
    public void setMyLocationEnabled(boolean e) {
        if (e == myLocationEnabled) {
            return;
        }
        myLocationEnabled = e;
        if (locationSource != null) {
            if (e) {
                locationSource.activate(this::setMyLocation);
            } else {
                locationSource.deactivate();
            }
        }
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle s) {
        myLocationStyle = s;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    /** A new own position (from the host's location source), passed to the listener when shown. */
    public void setMyLocation(Location location) {
        myLocation = location;
        if (myLocationEnabled && myLocationListener != null) {
            myLocationListener.onMyLocationChange(location);
        }
    }

    public void setPointToCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void runOnDrawFrame() {
        changed();
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
        if (loaded && l != null) {
            l.onMapLoaded();
        }
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedListener l) {
        setOnMapLoadedListener(l);
    }

    public void setLocationSource(LocationSource s) {
        locationSource = s;
    }

    public void setTencentMapGestureListener(TencentMapGestureListener l) {
        gestureListener = l;
    }

    public void setCameraCenterProportion(float x, float y) {
        centerProportionX = x;
        centerProportionY = y;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
        myLocationListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
        infoWindowClickListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter a) {
        infoWindowAdapter = a;
    }

    @Override
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        changed();
    }

    @Override
    public void changed() {
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public List<double[]> markerPoints() {
        List<double[]> out = new ArrayList<>();
        for (Marker m : markers) {
            if (m.isVisible() && m.getPosition() != null) {
                Point p = getProjection().toScreenLocation(m.getPosition());
                out.add(new double[]{p.x, p.y});
            }
        }
        return out;
    }

    @Override
    public void onTap(float x, float y) {
        if (gestureListener != null) {
            gestureListener.onDown(x, y);
            gestureListener.onUp(x, y);
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible() || m.getPosition() == null) {
                continue;
            }
            Point p = getProjection().toScreenLocation(m.getPosition());
            BitmapDescriptor icon = m.getOptions().getIcon();
            int w = icon == null ? 40 : Math.max(20, icon.getWidth());
            int h = icon == null ? 40 : Math.max(20, icon.getHeight());
            float left = p.x - w * m.getOptions().getAnchorU();
            float top = p.y - h * m.getOptions().getAnchorV();
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    m.showInfoWindow();
                }
                return;
            }
        }
        if (clickListener != null) {
            clickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    @Override
    public void onSize(int w, int h) {
        width = w;
        height = h;
        if (!loaded) {
            loaded = true;
            if (loadedListener != null) {
                loadedListener.onMapLoaded();
            }
        }
    }
}
