package at.g4g.shakeit.model.db;

import android.content.ContentValues;

import at.g4g.shakeit.interfaces.classes.ContentRow;

/**
 * Pairs a table with a ContentValues set. The values object is stored by reference, so later changes
 * by the caller show through getValues.
 */
public class ContentRecord implements ContentRow {
    private String table = null;
    private ContentValues values = null;

    public ContentRecord(){
    }

    public ContentRecord(String table, ContentValues values){
        this();

        this.setTable(table);
        this.setValues(values);
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public String getTable() {
        return this.table;
    }

    public void setValues(ContentValues values) {
        this.values = values;
    }

    @Override
    public ContentValues getValues() {
        return this.values;
    }
}
