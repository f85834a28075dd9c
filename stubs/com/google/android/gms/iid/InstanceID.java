// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. A token is made once per sender and scope and kept
// in the app's default SharedPreferences ("iid_token|<sender>|<scope>").
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private final Context context;

    private InstanceID(Context context) { this.context = context.getApplicationContext(); }

    public static InstanceID getInstance(Context context) { return new InstanceID(context); }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "iid_token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
