/*
 * Carries out the DatabaseAccessor operations on the database returned by
 * ShakeItDatabase.getInstance(context).getReadableDatabase(), unpacking each spec or argument
 * object into the matching SQLiteDatabase call. Selection specs are routed through
 * queryWithOptions. A delete given as table and where clause is first built into a DeleteSpec by
 * the statement factory from ServiceLocator, then run by delete2. A failed insert becomes an
 * InsertException. Each call fetches the database afresh through the context it is given.
 */
package at.g4g.shakeit.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.interfaces.classes.ContentRow;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.QueryArgs;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.classes.DeleteSpec;
import at.g4g.shakeit.interfaces.classes.UpdateSpec;
import at.g4g.shakeit.services.ServiceLocator;

public class DatabaseAccess implements DatabaseAccessor {


    @Override
    public Cursor query(Context context, SelectionSpec selectionSpec) {
        // The spec fields are passed in SQLiteDatabase.query order; a null groupBy, having,
        // orderBy or limit leaves that clause out.
        return queryWithOptions(
                context,
                selectionSpec.isDistinct(),
                selectionSpec.getTable(),
                selectionSpec.getColumns(),
                selectionSpec.getSelection(),
                selectionSpec.getSelectionArgs(),
                selectionSpec.getGroupBy(),
                selectionSpec.getHaving(),
                selectionSpec.getOrderBy(),
                selectionSpec.getLimit());
    }

    @Override
    public int delete(Context context, String table, String whereClause, String[] whereArgs) {
        // Building a spec here lets both delete entry points share delete2.
        return delete2(
                context,
                ServiceLocator.getStatementFactory()
                        .delete(
                                table,
                                whereClause,
                                whereArgs
                        )
        );
    }

    public int delete2(Context context, DeleteSpec deleteSpec) {
        // Returns the number of rows removed.
        return readableDatabase(context).delete(
                deleteSpec.getTable(),
                deleteSpec.getWhereClause(),
                deleteSpec.getWhereArgs());
    }

    public Cursor queryWithOptions(Context context, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return readableDatabase(context)
                .query(
                        distinct,
                        table,
                        columns,
                        selection,
                        selectionArgs,
                        groupBy,
                        having,
                        orderBy,
                        limit);
    }

    private SQLiteDatabase readableDatabase(Context context) {
        return ShakeItDatabase.getInstance(context).getReadableDatabase();
    }

    @Override
    public long insert(Context context, ContentRow contentRow) throws InsertException {
        // SQLiteDatabase.insert reports an error by returning -1 rather than throwing, so that
        // value is turned into an InsertException; any other value is the new row ID.
        long insertId = readableDatabase(context).insert(contentRow.getTable(), null, contentRow.getValues());
        if(insertId == -1) {
            throw new InsertException();
        }

        return insertId;
    }

    @Override
    public Cursor rawQuery(Context context, QueryArgs queryArgs) {
        return readableDatabase(context).rawQuery(queryArgs.getQuery(), queryArgs.getSelectionArgs());
    }

    @Override
    public int update(Context context, UpdateSpec updateSpec) {
        // Returns the number of rows changed.
        return readableDatabase(context).update(updateSpec.getTable(),updateSpec.getValues(),updateSpec.getWhereClause(),updateSpec.getWhereArgs());
    }

}
