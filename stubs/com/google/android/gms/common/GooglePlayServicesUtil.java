// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() { }

    /** A dialog telling that Google Play services are not available (the code given). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
            .setMessage("Google Play services are not available (error " + errorCode + ").")
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
