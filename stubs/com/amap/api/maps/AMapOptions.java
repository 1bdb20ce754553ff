/*
 * Only the camera and five gesture and control switches are kept and parcelled here, while the
 * AMap class also offers options such as the map type and the compass and scale controls.
 */
package com.amap.api.maps;

import android.os.Parcel;
import android.os.Parcelable;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/** Stand-in for the AMap 3D map SDK's start options of a map view, carried in a fragment's arguments. */
public class AMapOptions implements Parcelable {

    CameraPosition camera;
    boolean tilt = true, zoom = true, zoomControls = true, scroll = true, rotate = true;

    public AMapOptions() {
    }

    public AMapOptions camera(CameraPosition c) {
        camera = c;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public AMapOptions tiltGesturesEnabled(boolean v) {
        tilt = v;
        return this;
    }

    public AMapOptions zoomGesturesEnabled(boolean v) {
        zoom = v;
        return this;
    }

    public AMapOptions zoomControlsEnabled(boolean v) {
        zoomControls = v;
        return this;
    }

    public AMapOptions scrollGesturesEnabled(boolean v) {
        scroll = v;
        return this;
    }

    public AMapOptions rotateGesturesEnabled(boolean v) {
        rotate = v;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeInt(camera == null ? 0 : 1);
        if (camera != null) {
            d.writeDouble(camera.target.latitude);
            d.writeDouble(camera.target.longitude);
            d.writeFloat(camera.zoom);
            d.writeFloat(camera.tilt);
            d.writeFloat(camera.bearing);
        }
        d.writeBooleanArray(new boolean[]{tilt, zoom, zoomControls, scroll, rotate});
    }

    public static final Creator<AMapOptions> CREATOR = new Creator<AMapOptions>() {
        @Override
        public AMapOptions createFromParcel(Parcel s) {
            AMapOptions o = new AMapOptions();
            if (s.readInt() == 1) {
                o.camera = new CameraPosition(new LatLng(s.readDouble(), s.readDouble()), s.readFloat(), s.readFloat(), s.readFloat());
            }
            boolean[] b = new boolean[5];
            s.readBooleanArray(b);
            o.tilt = b[0];
            o.zoom = b[1];
            o.zoomControls = b[2];
            o.scroll = b[3];
            o.rotate = b[4];
            return o;
        }

        @Override
        public AMapOptions[] newArray(int size) {
            return new AMapOptions[size];
        }
    };
}
