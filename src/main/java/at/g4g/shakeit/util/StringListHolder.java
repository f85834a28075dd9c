/*
 * Holds one string list by reference; the constructor goes through the setter, which stores the
 * given list itself.
 */
package at.g4g.shakeit.util;

import java.util.ArrayList;

public class StringListHolder {

    private ArrayList<String> values = null;

    public StringListHolder(ArrayList<String> values) {
        setValues(values);
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
