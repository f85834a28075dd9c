// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK. Keeps the application context the other stand-ins read.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context context;

    private FacebookSdk() { }

    public static void sdkInitialize(Context applicationContext) { context = applicationContext.getApplicationContext(); }

    static Context getApplicationContext() { return context; }
}
