/*
 * Shows each cursor row as a list row whose single text field displays that row's "fileId"
 * integer. newView inflates the row layout and caches its text view in a holder stored as the
 * view's tag. bindView runs for new and recycled rows alike, reads that tag back and fills in the
 * text.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class ExchangedMediaListAdapter extends CursorAdapter {

    final LayoutInflater inflater;

    public ExchangedMediaListAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ExchangedMediaViewHolder holder = (ExchangedMediaViewHolder) view.getTag();
        // getColumnIndex returns -1 when the cursor has no "fileId" column, so the query feeding
        // this adapter must include it.
        int fileId = cursor.getInt(cursor.getColumnIndex("fileId"));

        holder.fileIdText.setText(String.valueOf(fileId));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.exchangedmedialist_row, parent, false);
        final ExchangedMediaViewHolder holder = new ExchangedMediaViewHolder();
        holder.fileIdText = (TextView)view.findViewById(R.id.txtfileId);
        // The tag has to be set here because bindView casts it back to the holder type.
        view.setTag(holder);
        return view;
    }

    private static class ExchangedMediaViewHolder {
        TextView fileIdText;
    }
}
