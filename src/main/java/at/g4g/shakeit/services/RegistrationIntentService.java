package at.g4g.shakeit.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import at.g4g.shakeit.R;
import at.g4g.shakeit.util.Utils;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

  private static final String[] defaultTopics = new String[]{"global"};

  public RegistrationIntentService() {
    super("RegIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this);

    try {
      // Request a token for the single GCM sender.
      InstanceID instanceID = InstanceID.getInstance(this);
      // This is a blocking network call. It runs on the IntentService worker thread.
      String token = instanceID
          .getToken(getString(R.string.gcm_defaultSenderId),
              "GCM", null);

      // Log
      Log.i("RegIntentService", "GCM Registration Token received");

      broadcastToken(token);
      subscribeTopics(token);

      // The token is saved only after it has been broadcast and the topics subscribed. An
      // IOException from subscribeTopics skips this save.
      sharedPreferences.edit().putString("registration_id", token).apply();
    } catch (Exception e) {
      // A failure is only logged. The next token refresh starts this service again through
      // MyInstanceIDService.
      Log.d("RegIntentService", "Failed to complete token refresh", e);
    }
  }
  
  private void broadcastToken(String token)
  {
	  Bundle params = new Bundle();
	  params.putString("gcmtoken", token);      
	  startService(Utils.createServiceIntent(this, 2, params));
  }

/**
 * Subscribe to any GCM topics of interest, as defined by the defaultTopics constant.
 *
 * @param token GCM token
 * @throws IOException if unable to reach the GCM PubSub service
 */
  private void subscribeTopics(String token) throws IOException {
    GcmPubSub pubSub = GcmPubSub.getInstance(this);
    for (String topic : defaultTopics) {
      // Topic names get the "/topics/" prefix, so "global" becomes "/topics/global".
      pubSub.subscribe(token, "/topics/" + topic, null);
    }
  }

}
