package at.g4g.shakeit.model.db;

import android.content.ContentValues;

import at.g4g.shakeit.interfaces.classes.ContentRow;

/**
 * Pairs a key with a ContentValues set. The values object is stored by reference, so later changes
 * by the caller show through getValues.
 */
public class ContentRecord implements ContentRow {
    private String key = null;
    private ContentValues values = null;

    public ContentRecord(){
    }

    public ContentRecord(String key, ContentValues values){
        this();

        this.setKey(key);
        this.setValues(values);
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getTable() {
        return this.key;
    }

    public void setValues(ContentValues values) {
        this.values = values;
    }

    @Override
    public ContentValues getValues() {
        return this.values;
    }
}
