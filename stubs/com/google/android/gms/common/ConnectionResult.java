// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. Connecting never fails here, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() { }
}
