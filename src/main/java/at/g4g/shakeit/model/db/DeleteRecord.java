package at.g4g.shakeit.model.db;

import at.g4g.shakeit.interfaces.classes.DeleteSpec;
import at.g4g.shakeit.util.Utils;

import java.util.ArrayList;

/**
 * A delete's table, its where clause, which defaults to "1", and the clause's argument list, which
 * stays null until setWhereArgs or the three-argument constructor runs.
 */
public class DeleteRecord implements DeleteSpec {
    private String table = null;
    private String whereClause = "1";
    private ArrayList<String> whereArgs = null;

    public DeleteRecord(){
    };

    public DeleteRecord(String table){
        this();
        this.setTable(table);
    }

    public DeleteRecord(String table, String whereClause, String[] whereArgs) {
        this(table);
        this.setWhereClause(whereClause);
        this.setWhereArgs(whereArgs);
    }

    public void setTable(String table){
        this.table = table;
    }

    @Override
    public String getTable(){
        return this.table;
    }

    public void setWhereClause(String whereClause){
        this.whereClause = whereClause;
    }

    @Override
    public String getWhereClause(){
        return this.whereClause;
    }

    /**
     * Copies the array into a new list, replacing any earlier whereArgs. A null array throws
     * NullPointerException.
     */
    public void setWhereArgs(String[] whereArgs) {
        ArrayList<String> i = new ArrayList<String>();
        for(String el : whereArgs){
            i.add(el);
        }

        this.whereArgs = i;
    }

    @Override
    public String[] getWhereArgs() {
        return Utils.toStringArray(this.whereArgs);
    }
}
