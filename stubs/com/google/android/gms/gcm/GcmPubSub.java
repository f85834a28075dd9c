// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. There is no push server to subscribe at: the topic
// name is only checked.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) { return INSTANCE; }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (topic == null || !topic.startsWith("/topics/")) throw new IllegalArgumentException("Invalid topic name: " + topic);
    }
}
