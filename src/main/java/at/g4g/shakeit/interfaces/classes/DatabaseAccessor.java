/*
 * Database operations that each take an Android Context and a spec object or plain arguments.
 * insert returns a long and may throw InsertException, update and delete return ints, and both
 * query forms return a Cursor.
 */
package at.g4g.shakeit.interfaces.classes;

import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.exceptions.InsertException;

public interface DatabaseAccessor {
    long insert(Context context, ContentRow values) throws InsertException;

    int update(Context context, UpdateSpec updateSpec);

    int delete(Context context, String table, String where, String[] whereArgs);

    Cursor rawQuery(Context context, QueryArgs args);

    Cursor query(Context context, SelectionSpec spec);
}
