/*
 * Builds the spec objects for database operations (selects, inserts, updates, replaces, deletes
 * and argument lists) and hands out the accessor that runs them; callers pass each spec to that
 * accessor. Every query helper except newSelection goes through buildSelect, which leaves groupBy,
 * having, orderBy and limit null unless given. No state is kept, and every method returns a newly
 * created object.
 */
package at.g4g.shakeit.util.database;

import android.content.ContentValues;

import at.g4g.shakeit.db.DatabaseAccess;
import at.g4g.shakeit.interfaces.classes.ContentRow;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.QueryArgs;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.classes.DeleteSpec;
import at.g4g.shakeit.interfaces.classes.UpdateSpec;
import at.g4g.shakeit.model.db.ContentRecord;
import at.g4g.shakeit.model.db.DeleteRecord;
import at.g4g.shakeit.model.db.SelectRecord;
import at.g4g.shakeit.model.db.StringListRecord;
import at.g4g.shakeit.model.db.ValuesRecord;

public class DataFactory implements at.g4g.shakeit.interfaces.services.DatabaseHelper {

    @Override
    public DatabaseAccessor getWritableDatabase() {
        // A new accessor is created on each call, so each DAO method that fetches one works with
        // its own instance.
        return new DatabaseAccess();
    }

    @Override
    public SelectionSpec newSelection() {
        // None of the SelectRecord setters are called here, unlike the other query helpers.
        return new SelectRecord();
    }

    @Override
    public SelectionSpec rawQueryWithArgs(final String table, final String[] args) {
        // The args array goes into the columns slot, so it names the columns to read rather than
        // selection arguments. Selection is null and selectionArgs empty, so callers attach the
        // where clause and its arguments afterwards, as queryEmails does with setSelection and
        // addArg.
        return newSelect(Boolean.FALSE, table, args, null,
                new String[]{});
    }

    public SelectionSpec newSelect(final Boolean distinct, final String table,
            final String[] columns, final String selection,
            final String[] selectionArgs) {
        // Null groupBy, having, orderBy and limit mean the resulting select has no grouping,
        // ordering or row limit.
        return buildSelect(distinct, table, columns, selection,
                selectionArgs, null, null, null, null);
    }

    @Override
    public SelectionSpec queryWithArgs(final String table, final String[] columns,
            final String selection, final String[] selectionArgs) {
        // Same as newSelect with distinct fixed to FALSE, except that the caller's selection and
        // its arguments are carried through.
        return buildSelect(Boolean.FALSE, table, columns, selection,
                selectionArgs, null, null, null, null);
    }

    @Override
    public SelectionSpec rawQuery(final String table) {
        // Passes empty arrays rather than null for both the columns and the selection arguments.
        return newSelect(Boolean.FALSE, table, new String[]{}, null,
                new String[]{});
    }

    /**
     * The parameters map onto the SelectRecord setters: distinct to setDistinct, the field selector
     * to setColumns, the selection to setSelection, selectionArgs to setSelectionArgs, orderBy to
     * setOrderBy.
     */
    public SelectionSpec buildSelect(final Boolean distinct, final String table,
            final String[] columns, final String selection,
            final String[] selectionArgs, final String groupBy, final String having,
            final String orderBy, final String limit) {
        final SelectRecord lookup = new SelectRecord();
        
        lookup.setDistinct(distinct);
        // Table, groupBy, having and limit are set the same way, and this method passes every
        // value through unchanged, nulls included.
        lookup.setTable(table);
        lookup.setColumns(columns);
        lookup.setSelection(selection);
        lookup.setSelectionArgs(selectionArgs);
        lookup.setGroupBy(groupBy);
        lookup.setHaving(having);
        lookup.setOrderBy(orderBy);
        lookup.setLimit(limit);

        return lookup;
    }

    @Override
    public DeleteSpec delete(final String table, final String whereClause,
            final String[] whereArgs) {

        return new DeleteRecord(table, whereClause, whereArgs);
    }

    @Override
    public ContentRow insert(final String table,
            final ContentValues contentValues) {
        // UserDao later reads these values back through getValues to decide whether the row
        // already exists.
        final ContentRecord insert = new ContentRecord(table, contentValues);
        return insert;
    }

    @Override
    public QueryArgs newQueryArgs() {
        // Returns an empty argument list for the caller to fill.
        final StringListRecord queryArgs = new StringListRecord();
        return queryArgs;
    }

    @Override
    public UpdateSpec replace(final String table, final ContentValues contentValues) {
        // Only the table and values are given here, so the caller adds the where clause
        // afterwards, as insertOrUpdateContact does with setWhere and addWhereArg.
        final ValuesRecord changeValues = new ValuesRecord(table, contentValues);
        return changeValues;
    }

    @Override
    public UpdateSpec update(final String table,
            final ContentValues contentValues, final String where,
            final String[] whereArgs) {
        // Unlike replace, the where clause and its arguments go in up front through the
        // four-argument constructor.
        final ValuesRecord changeValues = new ValuesRecord(table,
                contentValues, where, whereArgs);
        return changeValues;
    }
}
