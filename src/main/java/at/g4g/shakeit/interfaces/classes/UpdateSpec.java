/*
 * The table, new column values and where clause of an update. The where arguments are added one at
 * a time through addWhereArg.
 */
package at.g4g.shakeit.interfaces.classes;

import android.content.ContentValues;

public interface UpdateSpec {
    ContentValues getValues();

    String getTable();

    String[] getWhereArgs();

    String getWhereClause();

    void setWhere(String where);

    void setTable(String table);

    void addWhereArg(String arg);
}
