// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) { super(message); }
}
