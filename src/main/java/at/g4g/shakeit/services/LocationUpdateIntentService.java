/*
 * Fetches one device position per intent and sends it to the ShakeItService. onCreate binds to
 * ShakeItService and connects a Google location client; once connected, and only with location
 * permission, onLocationChanged stores each fix in shared fields and in the app configuration.
 * onHandleIntent, on the worker thread, waits for the bind, polls those fields for about ten
 * seconds, passes the first complete fix to updatePosition and finishes the wakeful intent.
 * onDestroy undoes the binding and the location updates.
 */
package at.g4g.shakeit.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.util.PermissionHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;

public class LocationUpdateIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final String tag = this.getClass().getName();
    /**
     * Set from onServiceConnected; stays null until the bind completes, which onHandleIntent
     * checks after waiting.
     */
    private ShakeItService shakeItService = null;
    private boolean serviceBound = false;

    /**
     * Written together under the instance lock by onLocationChanged and read together under it by
     * onHandleIntent, so a reader never pairs a latitude from one fix with a longitude from
     * another.
     */
    private Double latitude = null;
    private Double longitude = null;

    private ArrayList<String> requiredPermissions = new ArrayList<String>(Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION));

    private WaitingServiceConnection serviceConnection = new WaitingServiceConnection();
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    public LocationUpdateIntentService() {
        super("LocationUpdateService");
    }

    /*
    * Connection to the ShakeItService that lets a thread wait until the service is bound.
    * onServiceConnected notifies all threads waiting on the lock.
    */
    private class WaitingServiceConnection implements ServiceConnection {
        private boolean connected = false;
        /**
         * Guards connected and carries the notification from onServiceConnected to a waiting
         * thread.
         */
        private Object lock = new Object();

        @Override
        public void onServiceDisconnected(ComponentName name) {
            this.connected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ShakeItService.LocalBinder binder = (ShakeItService.LocalBinder) service;
            // The binder cast assumes ShakeItService returns its LocalBinder from onBind. The
            // service reference is set before connected turns true, so a woken waiter finds it in
            // place.
            LocationUpdateIntentService.this.shakeItService = binder.getService();

            Log.d("LocationUpdateService.WaitingServiceConnection", "Successfully bound to the ShakeItService");

            synchronized (lock) {
                this.connected = true;
                Log.d("LocationUpdateService.WaitingServiceConnection", "unlocking the lock!");
                lock.notifyAll();
            }
        }

        public void waitForConnection() throws InterruptedException {
            synchronized (lock) {
                // Checked once, not in a loop: wait returns after notifyAll or after 5000 ms,
                // whichever comes first, so callers must still check whether the service arrived.
                if (!connected) {
                    Log.d("LocationUpdateService.WaitingServiceConnection", "not connected yet - waiting for the lock");
                    lock.wait(5000L);
                    Log.d("LocationUpdateService.WaitingServiceConnection", "lock opened!");
                } else {
                    Log.d("LocationUpdateService.WaitingServiceConnection", "already connected, no need to wait()!");
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(this.tag, "onCreate()");

        Intent startIntent = new Intent(this, ShakeItService.class);
        // Records whether the bind request was accepted; onDestroy unbinds only when it was.
        this.serviceBound = bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(102);
        // Updates are asked for every 2000 ms and accepted as often as every 1000 ms, so a fix can
        // arrive within the ten-second window of onHandleIntent.
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(1000L);

        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {

        Log.d(this.tag, "onDestroy()");

        // serviceBound is set when the bind request succeeds, so unbindService runs also when the
        // service never connected or disconnected since.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        }

        // removeLocationUpdates needs a connected client; disconnect runs either way.
        if (this.googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
        }
        this.googleApiClient.disconnect();

        super.onDestroy();
    }

    /*
    * Implementation of onHandleIntent, to handle IntentService requests.
    *
    */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(this.tag, "onHandleIntent()");

        // Polling budget in ms; each empty poll sleeps 1000 ms and subtracts 1000, so at most ten
        // polls run, about ten seconds, before giving up without a position.
        long timeRemaining = 10000L;

        // wait for the ShakeItService to be instantiated.
        try {
            this.serviceConnection.waitForConnection();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(this.tag, "Caught exception while waiting for the service to become ready, giving up!");
            return;
        }

        if (this.shakeItService == null) {
            Log.e(this.tag, "ShakeItService not bound in time, giving up!");
            // Releases the wake lock the broadcast receiver took, since this early exit skips the
            // release at the end.
            LocationUpdateBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        boolean locationUpdated = false;

        while (timeRemaining > 0 && !locationUpdated) {
            Double lat;
            Double lon;
            synchronized (this) {
                lat = this.latitude;
                lon = this.longitude;
            }
            if (lat == null || lon == null) {

                try {
                    // An interrupted sleep is printed and the second is still counted, so the loop
                    // cannot run past its budget.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // decrease timeout by a second
                timeRemaining -= 1000;
            } else {
                // Ending the loop here sends only the first complete fix; later fixes reach
                // ShakeItService only through later intents.
                locationUpdated = true;
                // send the position to the ShakeIt service
                this.shakeItService.updatePosition(lat, lon);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        LocationUpdateBroadcastReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d(this.tag, "onLocationChanged: " + location.toString());

        synchronized (this) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }

        BaseConfiguration config = new AppConfiguration(getApplicationContext());

        // The position is also saved as floats in the app configuration, so it outlives this
        // service.
        config.put("latitude", (float) location.getLatitude());
        config.put("longitude", (float) location.getLongitude());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // fail silently

        Log.e(this.tag, "onConnectionFailed");
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        Log.d(this.tag, "onConnected");

        // connected ok, request location updates if permitted
        if (PermissionHelper.areAllGranted(this.requiredPermissions, this
                .getApplication())) {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient,
                    this.locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(this.tag, "Connection suspended");
    }

}
