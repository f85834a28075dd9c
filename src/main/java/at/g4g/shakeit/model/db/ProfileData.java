package at.g4g.shakeit.model.db;

import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.util.Utils;

import java.util.ArrayList;

/**
 * Every field starts null except enabled, which starts false.
 */
public class ProfileData implements SelectionSpec {
    private Boolean enabled = false;
    private String label = null;
    private ArrayList<String> tags = null;
    private String summary = null;
    private ArrayList<String> alternates = null;
    private String status = null;
    private String code = null;
    private String hint = null;
    private String note = null;

    public void setEnabled(Boolean enabled){
        this.enabled = enabled;
    }

    @Override
    public Boolean isDistinct(){
        return this.enabled;
    }

    @Override
    public void setTable(String label){
        this.label = label;
    }

    @Override
    public String getTable(){
        return this.label;
    }

    /**
     * Replaces the tag list with a copy of the array. Duplicates are kept, and a null array throws
     * NullPointerException.
     */
    public void setTags(String[] tags){
        ArrayList<String> t = new ArrayList<String>();
        for(String el : tags){
            t.add(el);
        }

        this.tags = t;
    }

    @Override
    public String[] getColumns(){
        return Utils.toStringArray(this.tags);
    }

    @Override
    public void setSelection(String summary) {
        this.summary = summary;
    }

    @Override
    public String getSelection() {
        return( this.summary);
    }

    /**
     * Replaces the whole list, so anything added earlier through addAlternate is discarded. A null
     * array throws NullPointerException.
     */
    public void setAlternates(String[] alternates){
        ArrayList<String> t = new ArrayList<String>();
        for(String el : alternates){
            t.add(el);
        }

        this.alternates = t;
    }

    @Override
    public void addArg(String alternate) {
        // The list is created on first use, so alternates can be added without calling
        // setAlternates first.
        if(this.alternates == null)
            this.alternates = new ArrayList<String>();

        this.alternates.add(alternate);
    }

    @Override
    public String[] getSelectionArgs(){
        return Utils.toStringArray(this.alternates);
    }

    public void setGroupBy(String status){
        this.status = status;
    }

    @Override
    public String getGroupBy(){
        return this.status;
    }

    public void setHaving(String code){
        this.code = code;
    }

    @Override
    public String getHaving(){
        return this.code;
    }

    @Override
    public void setOrderBy(String hint){
        this.hint = hint;
    }

    @Override
    public String getOrderBy(){
        return this.hint;
    }

    @Override
    public void setLimit(String note){
        this.note = note;
    }

    @Override
    public String getLimit(){
        return this.note;
    }
}
