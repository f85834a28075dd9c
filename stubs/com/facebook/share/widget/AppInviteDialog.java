// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK. App invites need the Facebook app, so none can be shown.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() { return false; }

    public static void show(Activity activity, AppInviteContent content) {
        Log.w("AppInviteDialog", "app invites cannot be shown; not sent: " + content.getApplinkUrl());
    }
}
