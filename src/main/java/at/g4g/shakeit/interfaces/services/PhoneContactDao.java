package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;

/**
 * Interface encapsulating database access for the phone contact table
 */
public interface PhoneContactDao {
	/**
	 * Returns a long for the inserted contact; a failed insert surfaces as InsertException.
	 */
	public long insertPhoneContact(Context context, IPhoneContact contact) throws InsertException;
}
