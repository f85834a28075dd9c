/*
 * User table access. The lookups by id and type or by name declare NotInDatabaseException, and
 * insert and update return an IUser and declare InsertException.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.IUser;

/**
 * Interface handling database access for the user table
 */
public interface UserDao {
	public IUser getUserById(Context context, long id, int type) throws NotInDatabaseException;

	public IUser getUserByName(Context context, String userName) throws NotInDatabaseException;

	public IUser updateUser(Context context, IUser user) throws InsertException;

	public IUser insertUser(Context context, IUser user) throws InsertException;
}
