/*
 * Lazily created singleton that reads the last known location from every enabled system provider,
 * keeps the newest, wraps it in TencentLocation and calls back on the caller's thread. Nothing is
 * requested fresh, and if no provider has a fix, the callback never runs.
 */
package com.elnenia.charge.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.tencent.map.geolocation.TencentLocation;

/**
 * 定位：取系统 LocationManager 各可用来源中最新的已知位置，回调给调用方
 */
public class DemoLocationSource {

    private static DemoLocationSource instance;

    public interface OnLoactinCall {
        void onLocation(TencentLocation location);
    }

    public static synchronized DemoLocationSource getInstance() {
        if (instance == null) {
            instance = new DemoLocationSource();
        }
        return instance;
    }

    public void requestLocation(Context context, OnLoactinCall call) {
        // getLastKnownLocation requires location permission, so callers need it granted first.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // With a strict comparison, if two fixes share a timestamp the one found first is
            // kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            call.onLocation(new TencentLocation(best));
        }
    }
}
