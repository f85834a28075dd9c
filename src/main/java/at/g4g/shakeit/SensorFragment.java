/*
 * Abstract base fragment that turns accelerometer readings into shake gestures and keeps the
 * device's latest location in the app configuration store. Subclasses receive shakes through
 * onShakeGestureDetected. onCreate either asks for the coarse and fine location permissions or
 * builds the Google API client at once; onResume then connects that client and registers the
 * sensor, onConnected requests periodic fixes, and onPause undoes both. Each fix is stored as
 * float "latitude" and "longitude", which ShakeResultFragment reads to compute distances.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.util.PermissionHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public abstract class SensorFragment extends Fragment implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Has no methods, but the host activity must still implement it or onAttach throws.
     */
    public interface OnShakeItSensorListener {
    }

    private OnShakeItSensorListener listener;
    private BaseConfiguration store;
    private SensorManager sensorManager;
    /**
     * True from registering the accelerometer until unregistering it; onPause only unregisters
     * when it is set, and onSensorChanged ignores events while it is false.
     */
    private boolean listening = false;
    /**
     * Last accepted accelerometer reading, compared with each new sample; all three start at 0.
     */
    private float x;
    private float y;
    private float z;
    /**
     * Time in milliseconds of the last sample used for a speed estimate; starting at 0 makes the
     * first difference huge, so the first sample yields a speed near zero and only seeds x, y and
     * z.
     */
    private long lastSensorTime = 0;
    /**
     * Time of the last reported shake, allowing at most one report per second.
     */
    private long lastShakeTime = 0;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnShakeItSensorListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShakeItSensorListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new AppConfiguration(getActivity().getApplicationContext());

        // If either permission is missing, each missing one is requested and the client is built
        // later in onRequestPermissionsResult; only with both granted is it built here.
        if (!PermissionHelper.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION, getActivity()) ||
                !PermissionHelper.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION, getActivity())) {
            if (!PermissionHelper.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION, getActivity())) {
                PermissionHelper.requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, getActivity(), this, true);
            }
            if (!PermissionHelper.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION, getActivity())) {
                PermissionHelper.requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, getActivity(), this, true);
            }
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Only builds the client and the request; connecting happens in onResume, so a client built
     * from a permission result connects on the next onResume. The request uses priority value 100,
     * a fix every 10 s and none faster than every 8 s.
     */
    private void startLocationUpdates() {
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .build();

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(8000L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array makes the helper ask again for the permission named by
        // requestCode; a granted first result for code 16 builds the client. The pending request
        // is cleared in every case.
        if (grantResults.length == 0) {
            PermissionHelper.requestPermission(PermissionHelper.getPermissionName(requestCode), getActivity(), this, true);
        } else
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 16: {
                    startLocationUpdates();
                    break;
                }
            }
        }
        PermissionHelper.clearPendingRequest(requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays null without the location permissions, so location updates are skipped while shake
        // detection still runs.
        if (apiClient != null)
            apiClient.connect();

        sensorManager = (SensorManager)getActivity().getSystemService(Activity.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        listening = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (apiClient != null) {
            // Updates can only be removed from a connected client, so removal is skipped if the
            // connection never completed.
            if (apiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }

        if (listening){
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (listening) {

            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];

                long currentTime = System.currentTimeMillis();

                // Samples within 100 ms of the last used one are dropped entirely: no speed
                // estimate and no update of the stored reading.
                if ((currentTime - lastSensorTime) > 100) {
                    long diffTime = currentTime - lastSensorTime;
                    lastSensorTime = currentTime;
                    // Change of the summed axes per millisecond, scaled by 10000. Example: a sum
                    // going from 9.8 to 21.1 over 200 ms gives 11.3 / 200 * 10000 = 565, no shake;
                    // a change of 45 over 200 ms gives 2250, above the 2000 threshold.
                    float speed = Math.abs(x + y + z - this.x - this.y - this.z) / diffTime * 10000;
                    if (speed > 2000) {
                        // A shake within 1000 ms of the previous report is not reported, but the
                        // reading is still stored below.
                        if (currentTime - lastShakeTime > 1000) {
                            onShakeGestureDetected("ud");
                            lastShakeTime = System.currentTimeMillis();
                        }
                    }
                    this.x = x;
                    this.y = y;
                    this.z = z;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Do nothing in this case
    }

    protected abstract void onShakeGestureDetected(String pattern);

    /*
     * Called by Location Services if the attempt to Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("ShakeItSensorFragment", "onConnectionFailed");
    }

    /*
     * Called by Location Services when the request to connect the
     * client finishes successfully.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d("ShakeItSensorFragment", "onConnected");
        // Start periodic location updates
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * Coordinates are narrowed from double to float before storing, so stored positions carry only
     * float precision.
     */
    protected void storeLocation(Location location) {
        Log.d("ShakeItSensorFragment", "onLocactionUpdated");
        store.put("latitude", (float)location.getLatitude());
        store.put("longitude", (float)location.getLongitude());
    }

    /*
     * Stores each location update delivered by Location Services.
     */
    @Override
    public void onLocationChanged(Location location) {
        storeLocation(location);
    }
}
