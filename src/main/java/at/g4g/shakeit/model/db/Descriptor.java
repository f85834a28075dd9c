package at.g4g.shakeit.model.db;

import at.g4g.shakeit.interfaces.classes.TableSchema;
import at.g4g.shakeit.util.Utils;

import java.util.ArrayList;

/**
 * Table description with a title, a version that defaults to "1", and an item list that stays null
 * until setItems or the three-argument constructor runs.
 */
public class Descriptor implements TableSchema {
    private String title = null;
    private String version = "1";
    private ArrayList<String> items = null;

    public Descriptor(){
    };

    public Descriptor(String title){
        this();
        this.setTitle(title);
    }

    public Descriptor(String title, String version, String[] items) {
        this(title);
        this.setVersion(version);
        this.setItems(items);
    }

    public void setTitle(String title){
        this.title = title;
    }

    @Override
    public String getTable(){
        return this.title;
    }

    public void setVersion(String version){
        this.version = version;
    }

    @Override
    public String getWhereClause(){
        return this.version;
    }

    /**
     * Copies the array into a new list, replacing any earlier items. A null array throws
     * NullPointerException.
     */
    public void setItems(String[] items) {
        ArrayList<String> i = new ArrayList<String>();
        for(String el : items){
            i.add(el);
        }

        this.items = i;
    }

    @Override
    public String[] getWhereArgs() {
        return Utils.toStringArray(this.items);
    }
}
