/*
 * Collects a query string and its selection arguments in the order they are added, and hands the
 * arguments out as an array.
 */
package at.g4g.shakeit.model.db;

import at.g4g.shakeit.interfaces.classes.QueryArgs;

import java.util.ArrayList;

public class StringListRecord implements QueryArgs {
    private String query;
    /**
     * Starts empty, so addArg needs no null check.
     */
    private ArrayList<String> args = new ArrayList<String>();

    public StringListRecord(){
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void addArg(String arg) {
        this.args.add(arg);
    }

    @Override
    public String getQuery() {
        return this.query;
    }

    @Override
    public String[] getSelectionArgs() {
        // Builds a new array on each call, so changing it leaves the stored list untouched; with
        // no arguments added it is empty, not null.
        String[] r = new String[this.args.size()];
        for(int i=0; i<r.length; i++ )
            r[i] = this.args.get(i);

        return r;
    }
}
