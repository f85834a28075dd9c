/*
 * Raw SQL query text, with selection arguments added one at a time.
 */
package at.g4g.shakeit.interfaces.classes;

public interface QueryArgs {
    String getQuery();

    void setQuery(String query);

    String[] getSelectionArgs();

    void addArg(String arg);
}
