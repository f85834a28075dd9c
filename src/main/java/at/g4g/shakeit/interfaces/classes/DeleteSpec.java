package at.g4g.shakeit.interfaces.classes;

/**
 * Table and where clause, with the clause's arguments, of a delete.
 */
public interface DeleteSpec {
    String getTable();

    String[] getWhereArgs();

    String getWhereClause();
}
