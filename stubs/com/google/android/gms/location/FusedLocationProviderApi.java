// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. Hands the requests on to Android's LocationManager:
// high accuracy asks GPS, anything else the network provider (GPS where there is no network one).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered =
        new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() { }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
            || !lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
        };
        registered.put(listener, forward);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        lm.requestLocationUpdates(provider, request.interval, 0f, forward, looper);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
    }
}
