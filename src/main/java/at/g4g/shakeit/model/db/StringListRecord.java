package at.g4g.shakeit.model.db;

import at.g4g.shakeit.interfaces.classes.QueryArgs;

import java.util.ArrayList;

public class StringListRecord implements QueryArgs {
    private String title;
    /**
     * Starts empty, so addEntry needs no null check.
     */
    private ArrayList<String> entries = new ArrayList<String>();

    public StringListRecord(){
    }

    @Override
    public void setQuery(String title) {
        this.title = title;
    }

    @Override
    public void addArg(String entry) {
        this.entries.add(entry);
    }

    @Override
    public String getQuery() {
        return this.title;
    }

    @Override
    public String[] getSelectionArgs() {
        // Returns a new array on each call, empty when nothing was added. Changing the array
        // leaves the list alone.
        String[] r = new String[this.entries.size()];
        for(int i=0; i<r.length; i++ )
            r[i] = this.entries.get(i);

        return r;
    }
}
