/*
 * Answers date queries by passing each call straight to the page date service from ServiceLocator,
 * under other method names: oldest maps to first, newest to last and latest to current. The
 * per-page variants take a page number and declare PageException; the three whole-range variants
 * do not.
 */
package at.g4g.shakeit.util;

import android.content.Context;

import at.g4g.shakeit.exceptions.PageException;
import at.g4g.shakeit.interfaces.services.PageDateSource;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.Date;

public class PageDateAdapter implements PageDateSource {

    @Override
    public Date getOldestPageDate(Context context, int pageNumber) throws PageException {
        return ServiceLocator.getPageDateService().getFirstPageDate(context, pageNumber);
    }

    @Override
    public Date getNewestPageDate(Context context, int pageNumber) throws PageException {
        return ServiceLocator.getPageDateService().getLastPageDate(context, pageNumber);
    }

    @Override
    public Date getLatestPageDate(Context context, int pageNumber) throws PageException {
        return ServiceLocator.getPageDateService().getCurrentPageDate(context, pageNumber);
    }

    @Override
    public Date getOldestDate(Context context) {
        return ServiceLocator.getPageDateService().getFirstDate(context);
    }

    @Override
    public Date getNewestDate(Context context) {
        return ServiceLocator.getPageDateService().getLastDate(context);
    }

    @Override
    public Date getLatestDate(Context context) {
        return ServiceLocator.getPageDateService().getCurrentDate(context);
    }

}
