package com.baidu.mapapi.map;

import android.view.MotionEvent;
import android.view.View;
import com.baidu.mapapi.model.LatLng;
import com.syvonix.stubs.map.Image;
import com.syvonix.stubs.map.MapSurface;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's map: the shared stand-in map surface ({@link MapSurface}: camera,
 * view size, taps) with this SDK's overlays, own position, switches and listeners, kept as the
 * calls set them; a camera change is reported to the status listener; a tap on the placeholder
 * view goes to the marker under it or to the map-click listener.
 */
public class BaiduMap extends MapSurface<LatLng, MapStatus, Marker> {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NONE = 3;

    /** Told a tap on the map or on a point of interest of the base map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        void onMapPoiClick(MapPoi poi);
    }

    /** Told the camera changing: its start (with or without the reason), steps and finish. */
    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    /** Told the touches on the map. */
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    /** Told a tap on a marker; true when handled. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told a tap on the own-position dot; true when handled. */
    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    /** Told when the map has loaded. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private int mapType;
    private boolean traffic, buildings = true, myLocationEnabled, poiShown = true;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private OnMapClickListener clickListener;
    private OnMapStatusChangeListener statusListener;
    private OnMapTouchListener touchListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMapLoadedCallback loadedCallback;

    BaiduMap(BaiduMapOptions options) {
        super(options != null && options.mapStatus != null ? options.mapStatus : new MapStatus.Builder().build(),
                4f, 21f, MapStatus::make, LatLng::new);
        if (options != null) {
            mapType = options.mapType;
            uiSettings.setOverlookingGesturesEnabled(options.overlooking);
            uiSettings.setZoomGesturesEnabled(options.zoom);
            uiSettings.setScrollGesturesEnabled(options.scroll);
            uiSettings.setRotateGesturesEnabled(options.rotate);
            uiSettings.setCompassEnabled(options.compass);
        } else {
            mapType = MAP_TYPE_NORMAL;
        }
    }

    @Override
    protected View attach(View v) {
        return super.attach(v);
    }

    public MapStatus getMapStatus() {
        return withView(camera);
    }

    /** The status with the view's rectangle and the box it shows. */
    private MapStatus withView(MapStatus status) {
        status.winRound = new android.graphics.Rect(0, 0, width, height);
        status.bound = new Projection(status, width, height).visibleBounds();
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus status = withView(move(update));
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
            statusListener.onMapStatusChange(status);
            statusListener.onMapStatusChangeFinish(status);
        }
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    /**
     * The duration is ignored and the camera jumps at once, with start, change and finish all
     * reported before this returns, unlike the Baidu SDK, which animates over the given
     * milliseconds.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create(this);
        o.map = this;
        o.zIndex = options.zIndex;
        o.visible = options.visible;
        o.extraInfo = options.extraInfo;
        overlays.add(o);
        changed();
        return o;
    }

    void removeOverlay(Overlay o) {
        overlays.remove(o);
        changed();
    }

    /** The overlays on the map. */

    public void clear() {
        overlays.clear();
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int t) {
        mapType = t;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean t) {
        traffic = t;
    }

    public boolean isBuildingsEnabled() {
        return buildings;
    }

    public void setBuildingsEnabled(boolean b) {
        buildings = b;
    }

    public void showMapPoi(boolean s) {
        poiShown = s;
    }

    /**
     * Does nothing in this stub, unlike the Baidu SDK, which uses these pixels to inset the map's
     * controls from the view's edges.
     */
    public void setViewPadding(int left, int top, int right, int bottom) {
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean e) {
        myLocationEnabled = e;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationData(MyLocationData d) {
        locationData = d;
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration c) {
        locationConfiguration = c;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        statusListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener l) {
        myLocationClickListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) {
        loadedCallback = c;
        if (isLoaded() && c != null) {
            c.onMapLoaded();
        }
    }

    @Override
    protected List<Marker> markers() {
        List<Marker> out = new ArrayList<>();
        for (Overlay o : overlays) {
            if (o instanceof Marker) {
                out.add((Marker) o);
            }
        }
        return out;
    }

    @Override
    protected LatLng shownAt(Marker m) {
        return m.visible ? m.position : null;
    }

    @Override
    protected Image imageOf(Marker m) {
        return m.icon;
    }

    @Override
    protected float[] anchorOf(Marker m) {
        return new float[]{m.anchorX, m.anchorY};
    }

    @Override
    protected void markerTapped(Marker m) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(m);
        }
    }

    @Override
    protected void mapTapped(LatLng at) {
        // Only onMapClick is ever called here; onMapPoiClick is never called in this stub, unlike
        // the Baidu SDK, which calls it for a tap on a base-map point of interest.
        if (clickListener != null) {
            clickListener.onMapClick(at);
        }
    }

    @Override
    protected void loaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    void onTouch(MotionEvent e) {
        if (touchListener != null) {
            touchListener.onTouch(e);
        }
    }
}
