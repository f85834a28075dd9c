/*
 * Shows incoming shake requests as roster rows. It replaces each row's status line with the quoted
 * shake message, or a no-message string, followed by the distance between the stored current
 * position and the position of the shake. bindView lets the base class fill the row first, then
 * overwrites statusView through the RosterRowHolder tag. The current position comes from the
 * "latitude" and "longitude" floats in the app configuration.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;

import java.util.Locale;

public class ReplyToShakeCursorAdapter extends RosterListCursorAdapter {
    private BaseConfiguration settings;
    private Locale locale;

    public ReplyToShakeCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery, false);
        settings = new AppConfiguration(context);
        locale = Locale.getDefault();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Runs first so that the status text set below is the last write to statusView.
        super.bindView(view, context, cursor);
        final RosterRowHolder holder = (RosterRowHolder)view.getTag();

        String msgText = this.context.getString(R.string.new_shake_request_no_message);
        if (!cursor.isNull(cursor.getColumnIndex("message"))) {
            msgText = "\"" + cursor.getString(cursor.getColumnIndex("message")) + "\"";
        }

        Float latitude = settings.getFloat("latitude");
        Float longitude = settings.getFloat("longitude");
        // The distance is appended only when both the stored and the row coordinates exist;
        // otherwise the row shows the message alone.
        if (latitude != null && longitude != null) {
            final int latitudeIndex = cursor.getColumnIndex("latitude");
            final int longitudeIndex = cursor.getColumnIndex("longitude");
            if (!cursor.isNull(latitudeIndex) && !cursor.isNull(longitudeIndex)) {
                float shakeLatitude = cursor.getFloat(latitudeIndex);
                float shakeLongitude = cursor.getFloat(longitudeIndex);

                // The provider name plays no part here; these Locations only feed distanceTo,
                // which returns metres.
                Location curLocation = new Location("");
                Location shakeLocation = new Location("");
                curLocation.setLatitude(latitude);
                curLocation.setLongitude(longitude);
                shakeLocation.setLatitude(shakeLatitude);
                shakeLocation.setLongitude(shakeLongitude);
                float distance = curLocation.distanceTo(shakeLocation);
                // Example: 850.5 m gives " - 850.50m", while 2500 m gives " - 2.50km". The default
                // locale picks the decimal separator.
                if (distance < 1000) {
                    msgText += String.format(locale, " - %.2fm", distance);
                } else {
                    msgText += String.format(locale, " - %.2fkm", distance / 1000);
                }
            }
        }

        holder.statusView.setText(msgText);
    }
}
