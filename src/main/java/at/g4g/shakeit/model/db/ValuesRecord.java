/*
 * Holds what an update needs: a table, the new ContentValues, an optional where clause and its
 * arguments, which collect in a list and come out as an array. Setters may be called in any order;
 * nothing is checked until a caller reads the getters.
 */
package at.g4g.shakeit.model.db;

import android.content.ContentValues;

import at.g4g.shakeit.interfaces.classes.UpdateSpec;

import java.util.ArrayList;

public class ValuesRecord implements UpdateSpec {
    private String table;
    private ContentValues values;
    /**
     * Stays null unless setWhere or the four-argument constructor sets it.
     */
    private String whereClause = null;
    private ArrayList<String> whereArgs = new ArrayList<String>();

    public ValuesRecord(){
    }

    public ValuesRecord(String table, ContentValues values){
        this();

        this.setTable(table);
        this.setValues(values);
    }

    /**
     * The where arguments go into the same list that addWhereArg fills, not into a separate field.
     */
    public ValuesRecord(String table, ContentValues values, String whereClause, String[] whereArgs){

        // Table and values are set first, so the where clause and arguments are added on top of a
        // fully built record.
        this(table, values);

        this.setWhere(whereClause);
        this.addAllWhereArgs(whereArgs);
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setValues(ContentValues values){
        this.values = values;
    }

    @Override
    public void setWhere(String whereClause) {
        this.whereClause = whereClause;
    }

    /**
     * Appends in order after any existing arguments rather than replacing them. Duplicates are kept,
     * and a null array throws NullPointerException.
     */
    public void addAllWhereArgs(String[] whereArgs) {
        for(String e : whereArgs)
            this.whereArgs.add(e);
    }

    @Override
    public void addWhereArg(String arg) {
        this.whereArgs.add(arg);
    }

    @Override
    public String getTable() {
        return this.table;
    }

    @Override
    public ContentValues getValues() {
        return this.values;
    }

    @Override
    public String getWhereClause() {
        return this.whereClause;
    }

    @Override
    public String[] getWhereArgs() {

        // Copies into a fresh array on every call, in the order the arguments were added; with
        // none added the result has length zero, never null.
        String[] a = new String[this.whereArgs.size()];
        for(int i=0; i<this.whereArgs.size(); i++)
            a[i] = this.whereArgs.get(i);

        return a;
    }


}
