/*
 * Parts of a structured query for DatabaseAccessor.query: table, columns, selection, distinct
 * flag, group by, having, order by and limit. Selection arguments are added one by one, and the
 * limit is held as a String.
 */
package at.g4g.shakeit.interfaces.classes;

public interface SelectionSpec {
    String getTable();

    void setTable(String table);

    void addArg(String arg);

    void setSelection(String where);

    String[] getSelectionArgs();

    void setLimit(String limit);

    String[] getColumns();

    void setGroupBy(String groupBy);

    Boolean isDistinct();

    String getHaving();

    String getOrderBy();

    String getGroupBy();

    String getLimit();

    void setHaving(String having);

    void setOrderBy(String orderBy);

    String getSelection();
}
