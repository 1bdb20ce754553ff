/*
 * Receiver of a location client's reports; AbstractLocationClient calls onStartLocation when its
 * subclass's SDK takes a request.
 */
package com.syvonix.lib.applet.sdk.location;

import com.syvonix.lib.applet.sdk.location.model.Location;

/**
 * What a location client reports: that it has started, each position it gets, and a failure with
 * its reason. Java, so that its users may take the failure's reason as nullable or not.
 */
public interface LocationCallback {

    void onStartLocation();

    void onLocationResult(Location location);

    void onFailure(String errorInfo);
}
