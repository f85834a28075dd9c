package at.g4g.shakeit.interfaces.classes;

/**
 * Where clause with its arguments plus an ordering, used by rawQuery.
 */
public interface QueryArgs {
    String getWhere();

    void setWhere(String where);

    String[] getWhereArgs();

    void setOrderBy(String orderBy);
}
