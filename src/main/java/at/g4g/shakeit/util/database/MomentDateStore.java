/*
 * Works out boundary dates for three lists of moments: public ones, ones authored by contacts, and
 * ones authored by the current session's user. Each list has a base SELECT of m.timestamp with its
 * own bound arguments; getMomentPageDate appends a newest-first ordering with a page size of 10
 * and an optional offset, while getEarliestMomentDate appends an oldest-first ordering. Stored
 * timestamps are seconds and are multiplied by 1000 for Date. Each call builds a fresh QueryArgs,
 * because the clauses and arguments are appended to the spec in place.
 */
package at.g4g.shakeit.util.database;

import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.exceptions.PageException;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.QueryArgs;
import at.g4g.shakeit.interfaces.services.PageDateProvider;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.Calendar;
import java.util.Date;

public class MomentDateStore implements PageDateProvider {

    @Override
    public Date getFirstPageDate(Context context, int pageNumber) throws PageException {
        QueryArgs querySpec = publicMomentsQuery();
        return getMomentPageDate(context, querySpec, pageNumber);
    }

    private QueryArgs publicMomentsQuery() {
        QueryArgs querySpec = ServiceLocator.databaseHelper().newQueryArgs();
        // Base query for public moments; the trailing space lets ORDER BY be appended directly.
        querySpec.setQuery("SELECT m.timestamp FROM moment m WHERE m.public = ? ");
        querySpec.addArg("1");
        return querySpec;
    }

    @Override
    public Date getLastPageDate(Context context, int pageNumber) throws PageException {
        QueryArgs querySpec = contactMomentsQuery();
        return getMomentPageDate(context, querySpec, pageNumber);
    }

    private QueryArgs contactMomentsQuery() {

        QueryArgs querySpec = ServiceLocator.databaseHelper().newQueryArgs();
        // Base query for moments whose author matches a user row flagged as contact, joined on
        // both author id and site id.
        querySpec.setQuery("SELECT m.timestamp FROM moment m JOIN user u ON m.authorId = u.userId AND m.authorSiteId = u.siteId WHERE u.isContact = ? ");
        querySpec.addArg("1");
        return querySpec;
    }

    @Override
    public Date getCurrentPageDate(Context context, int pageNumber) throws PageException {
        QueryArgs querySpec = ownMomentsQuery(context);
        return getMomentPageDate(context, querySpec, pageNumber);
    }

    private QueryArgs ownMomentsQuery(Context context) {
        QueryArgs querySpec = ServiceLocator.databaseHelper().newQueryArgs();
        querySpec.setQuery("SELECT m.timestamp FROM moment m  WHERE authorId = ? AND authorSiteId = ? ");
        // Author ids come from the current session, so a session must exist for this context.
        IIdPair idPair = ServiceLocator.currentSession(context).getIds();
        querySpec.addArg(String.valueOf(idPair.getId()));
        querySpec.addArg(String.valueOf(idPair.getSiteId()));
        return querySpec;
    }

    @Override
    public Date getFirstDate(Context context) {
        QueryArgs querySpec = publicMomentsQuery();
        return getEarliestMomentDate(context, querySpec);
    }

    private Date getEarliestMomentDate(Context context, QueryArgs querySpec) {
        String query = querySpec.getQuery();
        // Oldest first; only the first row is read, so the LIMIT of 10 does not change the result,
        // which is the earliest timestamp or null when there are no rows.
        query += " ORDER BY m.timestamp ASC LIMIT ? ";

        long page_size = 10;

        // The limit argument is added after the base query's arguments, matching the placeholder
        // order.
        querySpec.addArg(String.valueOf(page_size));

        querySpec.setQuery(query);

        Cursor cursor = ServiceLocator.databaseHelper().getWritableDatabase().rawQuery(context, querySpec);

        Date date = null;

        if (cursor.moveToNext()) {
            long timestamp = cursor.getLong(0);
            date = new Date(timestamp * 1000);
        }
        cursor.close();

        return date;
    }

    @Override
    public Date getLastDate(Context context) {
        QueryArgs querySpec = contactMomentsQuery();
        // Uses the contact query, so this returns the earliest contact moment date.
        return getEarliestMomentDate(context, querySpec);
    }

    @Override
    public Date getCurrentDate(Context context) {
        QueryArgs querySpec = ownMomentsQuery(context);
        return getEarliestMomentDate(context, querySpec);
    }

    private Date getMomentPageDate(Context context, QueryArgs querySpec, int pageNumber) throws PageException {

        String query = querySpec.getQuery();
        // Newest first, 10 per page; for page 2 the query gets LIMIT 10 OFFSET 20, so the first
        // row is the 21st newest timestamp. The offset is computed in long because page_size is
        // long.
        query += " ORDER BY m.timestamp DESC LIMIT ? ";

        long page_size = 10;

        // Arguments are appended in placeholder order: the base query's args, then the limit, then
        // the offset if present.
        querySpec.addArg(String.valueOf(page_size));

        if (pageNumber != 0) {
            query += " OFFSET ? ";
            long offset = pageNumber * page_size;
            querySpec.addArg(String.valueOf(offset));
        }

        querySpec.setQuery(query);

        Cursor cursor = ServiceLocator.databaseHelper().getWritableDatabase().rawQuery(context, querySpec);

        Date date = null;

        if (cursor.moveToNext()) {
            long timestamp = cursor.getLong(0);
            date = new Date(timestamp * 1000);
        }
        cursor.close();

        // Only pages after the first raise PageException when they are empty; an empty first page
        // has no end date.
        if (pageNumber != 0 && date == null) {
            throw new PageException();
        } else if (date == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The page's newest timestamp is returned 5 seconds later, e.g. a row of 1000 seconds
        // gives the date for 1005 seconds.
        calendar.add(Calendar.SECOND, 5);

        return calendar.getTime();

    }
}
