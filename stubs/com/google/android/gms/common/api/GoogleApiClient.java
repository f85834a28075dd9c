// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. Nothing to connect to: connect() reports
// onConnected at once; the client only carries the context for LocationServices.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() { return context; }

    public void connect() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
    }

    public void disconnect() { connected = false; }

    public boolean isConnected() { return connected; }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) { this.context = context.getApplicationContext(); }

        public Builder addApi(Api api) { return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) { callbacks.add(callback); return this; }

        /** Connecting cannot fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(context, callbacks); }
    }
}
