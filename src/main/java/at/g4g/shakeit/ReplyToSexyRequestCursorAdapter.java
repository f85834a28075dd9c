/*
 * A roster list adapter for sexy-request replies that keeps the base class's row binding and only
 * fixes the constructor's last argument to false.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;

import java.util.Locale;

public class ReplyToSexyRequestCursorAdapter extends RosterListCursorAdapter {
    private BaseConfiguration settings;
    private Locale locale;

    public ReplyToSexyRequestCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        // The false goes where RosterListFragment passes its multiSelectAllowed flag.
        super(context, c, autoRequery, false);
        settings = new AppConfiguration(context);
        locale = Locale.getDefault();
    }
}
