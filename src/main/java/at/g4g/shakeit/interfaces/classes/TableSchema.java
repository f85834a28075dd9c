package at.g4g.shakeit.interfaces.classes;

/**
 * Describes one table: its name, its columns and the statement that creates it.
 */
public interface TableSchema {
    String getTable();

    String[] getWhereArgs();

    String getWhereClause();
}
