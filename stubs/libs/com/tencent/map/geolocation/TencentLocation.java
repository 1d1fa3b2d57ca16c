package com.tencent.map.geolocation;

import android.location.Location;

/**
 * Stand-in for the Tencent location SDK's TencentLocation (a device fix; the SDK is not served
 * here). It holds one fix taken from Android's LocationManager, and gives its latitude and
 * longitude under the SDK's getter names.
 */
public class TencentLocation {

    private final Location location;

    public TencentLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
