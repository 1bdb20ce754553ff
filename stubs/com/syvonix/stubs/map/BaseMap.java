package com.syvonix.stubs.map;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Shared by the AMap and Tencent stand-ins' maps: keeps the camera, the overlays (markers of the
 * SDK's type M made from options MO; lines, polygons, circles), the switches (UI settings of type
 * UI, own-position style of type Y) and the listeners that the calls set; moves the camera at once
 * on a camera change; a tap on its placeholder view goes to the marker under it (its info window
 * opens unless the marker listener handles it) or to the map-click listener.
 */
public abstract class BaseMap<L extends GeoPoint, C extends Camera<L>, U extends CameraMove<C>, D extends Image,
        M extends BaseMarker<L, D, MO>, MO extends BaseMarkerOptions<MO, L, D>, UI, Y>
        extends MapSurface<L, C, M> implements BaseMarker.Owner {

    /** Told when the map has loaded. */
    public interface MapLoaded {
        void onMapLoaded();
    }

    /** Told the coordinate of a tap on the map. */
    public interface MapClick<L> {
        void onMapClick(L latLng);
    }

    /** Told each new own position. */
    public interface MyLocationChange {
        void onMyLocationChange(Location location);
    }

    /** Told a tap on a marker; true when handled. */
    public interface MarkerClick<M> {
        boolean onMarkerClick(M marker);
    }

    /** Told a tap on a marker's info window. */
    public interface InfoWindowClick<M> {
        void onInfoWindowClick(M marker);
    }

    /** Told the touches on the map. */
    public interface MapTouch {
        void onTouch(MotionEvent event);
    }

    /** Makes a marker's info window. */
    public interface InfoWindows<M> {
        View getInfoWindow(M marker);

        View getInfoContents(M marker);
    }

    /** Told the end of a camera animation. */
    public interface Cancelable {
        void onFinish();

        void onCancel();
    }

    private final UI uiSettings;
    private final List<M> markers = new ArrayList<>();
    private final List<Shapes.Shape<?>> shapes = new ArrayList<>();
    private int mapType;
    private boolean traffic, buildings = true, mapText = true, myLocationEnabled;
    private Y myLocationStyle;
    private Location myLocation;
    private int centerX = -1, centerY = -1;
    private MapLoaded loadedListener;
    private MapClick<L> clickListener;
    private MyLocationChange myLocationListener;
    private MarkerClick<M> markerClickListener;
    private InfoWindowClick<M> infoWindowClickListener;
    private MapTouch touchListener;
    private InfoWindows<M> infoWindowAdapter;

    protected BaseMap(C camera, int mapType, UI uiSettings, Y myLocationStyle, Camera.Maker<L, C> maker,
                      BiFunction<Double, Double, L> point) {
        super(camera, 3f, 20f, maker, point);
        this.mapType = mapType;
        this.uiSettings = uiSettings;
        this.myLocationStyle = myLocationStyle;
    }

    /** A new marker of the SDK's type on this map. */
    protected abstract M newMarker(MO options);

    /** The camera moved to c (told to the camera listener). */
    protected abstract void cameraMoved(C c);

    public C getCameraPosition() {
        return camera;
    }

    public UI getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(U update) {
        cameraMoved(move(update));
    }

    public void animateCamera(U update) {
        // The camera jumps to the new place at once in this stub, while the AMap and Tencent SDKs
        // animate the move over time.
        moveCamera(update);
    }

    public void animateCamera(U update, Cancelable callback) {
        // The callback's onFinish runs right after the jump, and onCancel never runs. In the SDKs,
        // onFinish comes when the animation ends, which can be after this method has returned.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void animateCamera(U update, long duration, Cancelable callback) {
        // The duration is ignored in this stub. In the SDKs it sets how long the camera animation
        // runs.
        animateCamera(update, callback);
    }

    public M addMarker(MO options) {
        M m = newMarker(options);
        markers.add(m);
        changed();
        return m;
    }

    /**
     * moveToCenter is ignored in this stub, while AMap moves the camera to bring the added markers
     * into view when it is true.
     */
    public ArrayList<M> addMarkers(ArrayList<MO> list, boolean moveToCenter) {
        ArrayList<M> out = new ArrayList<>();
        for (MO o : list) {
            out.add(addMarker(o));
        }
        return out;
    }

    /** Puts a line, polygon or circle, made with what removes it, on the map. */
    protected <T extends Shapes.Shape<?>> T addShape(Function<Runnable, T> make) {
        List<T> made = new ArrayList<>(1);
        made.add(make.apply(() -> shapes.remove(made.get(0))));
        shapes.add(made.get(0));
        return made.get(0);
    }

    /** The lines, polygons and circles on the map. */
    public List<Object> getOverlays() {
        return new ArrayList<>(shapes);
    }

    public void clear() {
        markers.clear();
        shapes.clear();
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int t) {
        // The map type, traffic, buildings and map text are only kept in this stub and change
        // nothing shown. In the SDKs they change how the map is drawn.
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

    public void setMyLocationEnabled(boolean e) {
        myLocationEnabled = e;
    }

    public Y getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(Y s) {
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

    public void setOnMapLoadedListener(MapLoaded l) {
        loadedListener = l;
        if (isLoaded() && l != null) {
            l.onMapLoaded();
        }
    }

    public void setOnMapClickListener(MapClick<L> l) {
        clickListener = l;
    }

    public void setOnMyLocationChangeListener(MyLocationChange l) {
        myLocationListener = l;
    }

    public void setOnMarkerClickListener(MarkerClick<M> l) {
        markerClickListener = l;
    }

    public void setOnInfoWindowClickListener(InfoWindowClick<M> l) {
        infoWindowClickListener = l;
    }

    public void setOnMapTouchListener(MapTouch l) {
        touchListener = l;
    }

    public void setInfoWindowAdapter(InfoWindows<M> a) {
        infoWindowAdapter = a;
    }

    @Override
    public void removeMarker(Object marker) {
        markers.remove(marker);
        changed();
    }

    @Override
    protected List<M> markers() {
        return markers;
    }

    @Override
    protected L shownAt(M marker) {
        return marker.isVisible() ? marker.getPosition() : null;
    }

    @Override
    protected Image imageOf(M marker) {
        return marker.getOptions().getIcon();
    }

    @Override
    protected float[] anchorOf(M marker) {
        return new float[]{marker.getOptions().getAnchorU(), marker.getOptions().getAnchorV()};
    }

    @Override
    protected void markerTapped(M marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    @Override
    protected void mapTapped(L at) {
        if (clickListener != null) {
            clickListener.onMapClick(at);
        }
    }

    @Override
    protected void loaded() {
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }
}
