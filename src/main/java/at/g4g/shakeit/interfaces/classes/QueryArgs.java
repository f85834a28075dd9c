package at.g4g.shakeit.interfaces.classes;

/**
 * Where clause with its arguments plus an ordering, used by rawQuery.
 */
public interface QueryArgs {
    String getQuery();

    void setQuery(String where);

    String[] getSelectionArgs();

    void addArg(String orderBy);
}
