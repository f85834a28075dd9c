/*
 * Pairs a table name with the values of one row to insert.
 */
package at.g4g.shakeit.interfaces.classes;

import android.content.ContentValues;

public interface ContentRow {
    String getTable();

    ContentValues getValues();
}
