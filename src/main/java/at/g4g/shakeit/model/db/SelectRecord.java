package at.g4g.shakeit.model.db;

import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.util.Utils;

import java.util.ArrayList;

/**
 * Every field starts null except distinct, which starts false.
 */
public class SelectRecord implements SelectionSpec {
    private Boolean distinct = false;
    private String table = null;
    private ArrayList<String> columns = null;
    private String selection = null;
    private ArrayList<String> selectionArgs = null;
    private String groupBy = null;
    private String having = null;
    private String orderBy = null;
    private String limit = null;

    public void setDistinct(Boolean distinct){
        this.distinct = distinct;
    }

    @Override
    public Boolean isDistinct(){
        return this.distinct;
    }

    @Override
    public void setTable(String table){
        this.table = table;
    }

    @Override
    public String getTable(){
        return this.table;
    }

    /**
     * Replaces the column list with a copy of the array. Duplicates are kept, and a null array throws
     * NullPointerException.
     */
    public void setColumns(String[] columns){
        ArrayList<String> t = new ArrayList<String>();
        for(String el : columns){
            t.add(el);
        }

        this.columns = t;
    }

    @Override
    public String[] getColumns(){
        return Utils.toStringArray(this.columns);
    }

    @Override
    public void setSelection(String selection) {
        this.selection = selection;
    }

    @Override
    public String getSelection() {
        return( this.selection);
    }

    /**
     * Replaces the whole list, so anything added earlier through addArg is discarded. A null
     * array throws NullPointerException.
     */
    public void setSelectionArgs(String[] selectionArgs){
        ArrayList<String> t = new ArrayList<String>();
        for(String el : selectionArgs){
            t.add(el);
        }

        this.selectionArgs = t;
    }

    @Override
    public void addArg(String arg) {
        // The list is created on first use, so selectionArgs can be added without calling
        // setSelectionArgs first.
        if(this.selectionArgs == null)
            this.selectionArgs = new ArrayList<String>();

        this.selectionArgs.add(arg);
    }

    @Override
    public String[] getSelectionArgs(){
        return Utils.toStringArray(this.selectionArgs);
    }

    public void setGroupBy(String groupBy){
        this.groupBy = groupBy;
    }

    @Override
    public String getGroupBy(){
        return this.groupBy;
    }

    public void setHaving(String having){
        this.having = having;
    }

    @Override
    public String getHaving(){
        return this.having;
    }

    @Override
    public void setOrderBy(String orderBy){
        this.orderBy = orderBy;
    }

    @Override
    public String getOrderBy(){
        return this.orderBy;
    }

    @Override
    public void setLimit(String limit){
        this.limit = limit;
    }

    @Override
    public String getLimit(){
        return this.limit;
    }
}
