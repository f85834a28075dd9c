/*
 * Handles connectivity broadcasts. When the attached network info reports a connected state, it
 * starts the service intent that Utils builds for 49. Broadcasts without extras or network info do
 * nothing.
 */
package at.g4g.shakeit.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import at.g4g.shakeit.util.Utils;

public class NetworkStateReceiver extends BroadcastReceiver{
   private static String TAG = "NetworkStateReciever";

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "Network connectivity change");
      if(intent.getExtras() != null) {
         NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
         // Only CONNECTED triggers the start; connecting and every other state are ignored.
         if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
            context.startService(Utils.createServiceIntent(context, 49, null));
            Log.i("app","Network "+ni.getTypeName()+" connected");
         }
      }
   }
}
