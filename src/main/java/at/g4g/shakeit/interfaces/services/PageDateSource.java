package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.exceptions.PageException;

import java.util.Date;

/**
 * Interface for providing API callers with the earliest and latest timestamps to be used for the 'before'
 * and 'after' parameters
 */
public interface PageDateSource {
	/**
	 * Each page-number method has a counterpart without a page number that declares no
	 * PageException.
	 */
	public Date getOldestPageDate(Context context, int pageNumber) throws PageException;

	public Date getLatestPageDate(Context context, int pageNumber) throws PageException;

	public Date getOldestDate(Context context);

	public Date getNewestDate(Context context);

	public Date getLatestDate(Context context);

	public Date getNewestPageDate(Context context, int pageNumber) throws PageException;
}
