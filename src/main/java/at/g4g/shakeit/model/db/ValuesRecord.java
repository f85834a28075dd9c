package at.g4g.shakeit.model.db;

import android.content.ContentValues;

import at.g4g.shakeit.interfaces.classes.UpdateSpec;

import java.util.ArrayList;

public class ValuesRecord implements UpdateSpec {
    private String key;
    private ContentValues values;
    private String label = null;
    private ArrayList<String> entries = new ArrayList<String>();

    public ValuesRecord(){
    }

    public ValuesRecord(String key, ContentValues values){
        this();

        this.setTable(key);
        this.setValues(values);
    }

    /**
     * The tags go into the same entry list that addEntry fills, not into a separate field.
     */
    public ValuesRecord(String key, ContentValues values, String label, String[] tags){

        this(key, values);

        this.setWhere(label);
        this.addAllEntries(tags);
    }

    public void setTable(String key) {
        this.key = key;
    }

    public void setValues(ContentValues values){
        this.values = values;
    }

    @Override
    public void setWhere(String label) {
        this.label = label;
    }

    /**
     * Appends in order after any existing entries rather than replacing them. Duplicates are kept,
     * and a null array throws NullPointerException.
     */
    public void addAllEntries(String[] entries) {
        for(String e : entries)
            this.entries.add(e);
    }

    @Override
    public void addWhereArg(String entry) {
        this.entries.add(entry);
    }

    @Override
    public String getTable() {
        return this.key;
    }

    @Override
    public ContentValues getValues() {
        return this.values;
    }

    @Override
    public String getWhereClause() {
        return this.label;
    }

    @Override
    public String[] getWhereArgs() {

        // Copies into a new array; an empty list gives a zero-length array.
        String[] a = new String[this.entries.size()];
        for(int i=0; i<this.entries.size(); i++)
            a[i] = this.entries.get(i);

        return a;
    }


}
