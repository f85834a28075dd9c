/*
 * When the instance ID token is refreshed, starts RegistrationIntentService to fetch and register
 * a token again.
 */
package at.g4g.shakeit.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDService extends InstanceIDListenerService {

  @Override
  public void onTokenRefresh() {
    Intent intent = new Intent(this, RegistrationIntentService.class);
    startService(intent);
  }
}
