/*
 * Database facade whose methods return spec or accessor objects rather than raw results.
 * Selections come from newSelection, queryWithArgs, rawQueryWithArgs and rawQuery, while writes go
 * through replace, update and delete, and insert returns a ContentRow. Row data is passed as
 * Android ContentValues, and filters as a where clause with a separate String array of arguments.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.ContentValues;

import at.g4g.shakeit.interfaces.classes.ContentRow;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.QueryArgs;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.classes.DeleteSpec;
import at.g4g.shakeit.interfaces.classes.UpdateSpec;

/**
 * Interface for query database
 */
public interface DatabaseHelper {
	public QueryArgs newQueryArgs();

	public UpdateSpec replace(String table, ContentValues row);

	public SelectionSpec newSelection();

	public DatabaseAccessor getWritableDatabase();

	public UpdateSpec update(String table, ContentValues row, String whereClause, String[] whereArgs);

	public SelectionSpec queryWithArgs(String table, String[] projection, String selection, String[] args);

	/**
	 * Unlike rawQuery, this takes a String array of arguments alongside the query text.
	 */
	public SelectionSpec rawQueryWithArgs(String query, String[] args);

	public SelectionSpec rawQuery(String query);

	public ContentRow insert(String table, ContentValues row);

	public DeleteSpec delete(String table, String whereClause, String[] whereArgs);
}
