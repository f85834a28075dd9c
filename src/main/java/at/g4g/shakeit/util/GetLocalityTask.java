/*
 * Looks up the address at the stored latitude and longitude on a background thread and posts its
 * locality to the handler as a message with what 1001 and the name as obj; the caller gets nothing
 * when no address or locality is found.
 */
package at.g4g.shakeit.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Locale;

public class GetLocalityTask extends AsyncTask<Void, Void, String> {

	private Handler handler = null;
	private Double latitude = null;
	private Double longitude = null;
	private Context context = null;
	
	public GetLocalityTask(Context context, Handler handler, Double latitude, Double longitude) {
		this.handler = handler;
		this.latitude = latitude;
		this.longitude = longitude;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
			int i = 0;
			// Retry up to ten times while no address was found.
			while(i < 10 && listAddresses.size() == 0) {
				listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
				i++;
			}
			if (listAddresses.size() > 0) {
				String locality = listAddresses.get(0).getLocality();
				// The geocoder may report a missing locality as null or as the text "null"; both
				// are dropped.
				if(locality != null && !locality.equals("null")) {
					handler.sendMessage(Message.obtain(handler, 1001, locality));
				}
			}
		} catch (Exception e) {
			// Any geocoder failure ends the task without a message to the handler.
			e.printStackTrace();
		}
		// The result is unused, since the locality goes out through the handler.
		return null;
	}
}
