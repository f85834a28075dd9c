// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
