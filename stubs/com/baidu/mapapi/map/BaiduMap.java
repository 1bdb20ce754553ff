package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;
import com.baidu.mapapi.model.LatLng;
import com.syvonix.stubs.map.MapPlane;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's map: keeps the camera (map status), the overlays, the own
 * position, the switches and the listeners that the calls set; a camera change is applied at once
 * and reported to the status listener; projections come from its camera and view size; a tap on
 * the placeholder view goes to the marker under it or to the map-click listener.
 */
public class BaiduMap implements MapPlane.Surface {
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

    private MapStatus status;
    private int width, height;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private int mapType;
    private float minZoom = 4f, maxZoom = 21f;
    private boolean traffic, buildings = true, myLocationEnabled, poiShown = true;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private OnMapClickListener clickListener;
    private OnMapStatusChangeListener statusListener;
    private OnMapTouchListener touchListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMapLoadedCallback loadedCallback;
    private boolean loaded;
    private android.view.View view;

    BaiduMap(BaiduMapOptions options) {
        status = options != null && options.mapStatus != null ? options.mapStatus : new MapStatus.Builder().build();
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

    void attach(android.view.View v) {
        view = v;
    }

    public MapStatus getMapStatus() {
        status.winRound = new android.graphics.Rect(0, 0, width, height);
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.rule.apply(status, width, height, minZoom, maxZoom);
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        status = new MapStatus(next.target, zoom, next.rotate, next.overlook, null);
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
            statusListener.onMapStatusChange(status);
            statusListener.onMapStatusChangeFinish(status);
        }
        changed();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return new Projection(status, width, height);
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
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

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
        if (loaded && c != null) {
            c.onMapLoaded();
        }
    }

    void changed() {
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public List<double[]> markerPoints() {
        List<double[]> out = new ArrayList<>();
        for (Overlay o : overlays) {
            if (o instanceof Marker && o.visible && ((Marker) o).position != null) {
                Point p = getProjection().toScreenLocation(((Marker) o).position);
                out.add(new double[]{p.x, p.y});
            }
        }
        return out;
    }

    @Override
    public void onTap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (!(overlays.get(i) instanceof Marker)) {
                continue;
            }
            Marker m = (Marker) overlays.get(i);
            if (!m.visible || m.position == null) {
                continue;
            }
            Point p = getProjection().toScreenLocation(m.position);
            int w = m.icon == null || m.icon.getBitmap() == null ? 40 : Math.max(20, m.icon.getBitmap().getWidth());
            int h = m.icon == null || m.icon.getBitmap() == null ? 40 : Math.max(20, m.icon.getBitmap().getHeight());
            float left = p.x - w * m.anchorX;
            float top = p.y - h * m.anchorY;
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(m);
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
            if (loadedCallback != null) {
                loadedCallback.onMapLoaded();
            }
        }
    }

    void onTouch(MotionEvent e) {
        if (touchListener != null) {
            touchListener.onTouch(e);
        }
    }
}
