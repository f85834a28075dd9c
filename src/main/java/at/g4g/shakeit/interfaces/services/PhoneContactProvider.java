/*
 * Access to the phone's contacts: reading them, finding one by phone number, fetching the own
 * contact, and starting or stopping a sync that reports to a Messenger. Every method taking a
 * Context declares MissingContactsPermissionException, the same exception checkContactsPermission
 * declares.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;
import android.os.Messenger;

import at.g4g.shakeit.download.UserCallback;
import at.g4g.shakeit.exceptions.MissingContactsPermissionException;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;

import java.util.List;

/**
 * Interface for providing access to the Android Phone Contact Provider API
 */
public interface PhoneContactProvider {
	public IPhoneContact getOwnContact();

	public void checkContactsPermission(Context context) throws MissingContactsPermissionException;

	/**
	 * Searches a list the caller already holds, so it takes no Context and declares no permission
	 * exception.
	 */
	public IPhoneContact findContact(List<IPhoneContact> contacts, String phoneNo);

	public void requestContacts(Context context, UserCallback callback) throws MissingContactsPermissionException;

	public List<IPhoneContact> readContacts(Context context) throws MissingContactsPermissionException;

	public void startContactSync(Context context, Messenger syncMessenger) throws MissingContactsPermissionException;

	public void stopContactSync(Context context) throws MissingContactsPermissionException;
}
