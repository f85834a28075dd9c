package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.exceptions.PageException;

import java.util.Date;

/**
 * Interface for providing API callers with the earliest and latest timestamps to be used for the 'before'
 * and 'after' parameters
 */
public interface PageDateProvider {
	/**
	 * Returns the latest timestamp from local storage for the provided page number
	 */
	public Date getCurrentPageDate(Context context, int pageNumber) throws PageException;

	/**
	 * Returns the latest timestamp from local storage supposed to be used in the first page request
	 */
	public Date getCurrentDate(Context context);

	/**
	 * Returns the earliest timestamp for the provided page number
	 */
	public Date getFirstPageDate(Context context, int pageNumber) throws PageException;

	/**
	 * Returns the earliest timestamp supposed to be used in the first page request
	 */
	public Date getFirstDate(Context context);

	/**
	 * Returns the latest timestamp for the provided page number
	 */
	public Date getLastPageDate(Context context, int pageNumber) throws PageException;

	/**
	 * Returns the latest timestamp supposed to be used in the first page request
	 */
	public Date getLastDate(Context context);
}
