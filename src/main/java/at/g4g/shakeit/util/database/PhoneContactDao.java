/*
 * Stores a phone contact, its phone numbers and its email addresses in three tables,
 * phone_contact, phone_contact_number and phone_contact_email, linked by phone_contact_id.
 * insertPhoneContact first inserts or updates the contact row keyed by lookup key and stores the
 * resulting id on the contact. Only then does it add numbers and emails, because those child rows
 * use that id. A number or email is added only if a query of its child table shows it is not
 * already stored for that id. Reading goes through findByLookupKey, which fills a contact object
 * from the row and then loads its emails and numbers.
 */
package at.g4g.shakeit.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.services.DatabaseHelper;
import at.g4g.shakeit.interfaces.classes.ContentRow;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.classes.UpdateSpec;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactDao implements
		at.g4g.shakeit.interfaces.services.PhoneContactDao {

	@Override
	public long insertPhoneContact(Context context, IPhoneContact contact)
			throws InsertException {
		// The id can be -1 when the lookup in the update branch of insertOrUpdateContact fails. It
		// is set on the contact and returned all the same.
		long id = insertOrUpdateContact(context, contact);
		// This must come before insertNumbers and insertEmails. Both read contact.getId(), first
		// to find existing child rows and then as the foreign key for new ones.
		contact.setId(id);

		insertNumbers(context, contact);
		insertEmails(context, contact);

		return id;
	}

	private void insertEmails(Context context, IPhoneContact contact)
			throws InsertException {
		DatabaseHelper h = ServiceLocator.getDatabaseHelper();
		DatabaseAccessor a = h.getWritableDatabase();

		// Only addresses not yet stored for this contact id are inserted, so a repeat call with
		// the same list adds nothing.
		List<String> newEmails = getNewEmails(context, contact);

		for (String email : newEmails) {
			ContentValues values = new ContentValues();
			values.put("emailAddress", email);
			values.put("phone_contact_id", contact.getId());

			ContentRow q = h.insert("phone_contact_email", values);
			// One insert per new address; the id the accessor returns is not used.
			a.insert(context, q);
		}
	}

	private List<String> getNewEmails(Context context, IPhoneContact contact) {
		List<String> newEmails = new ArrayList<String>();

		List<String> range = getExistingEmails(context, contact);
		// Matching is exact String equality through List.contains. For example, stored [a@x] and
		// contact [a@x, b@x] yield [b@x]. The stored list is not updated inside the loop, so a
		// duplicate within getEmails is added twice.
		for (String email : contact.getEmails()) {
			if (!range.contains(email)) {
				newEmails.add(email);
			}
		}

		return newEmails;
	}

	private List<String> getExistingEmails(Context context, IPhoneContact contact) {
		return queryEmails(context, contact.getId());
	}

	private List<String> queryEmails(Context context, long id) {
		List<String> emails = new ArrayList<String>();

		DatabaseHelper h = ServiceLocator.getDatabaseHelper();

		DatabaseAccessor a = h.getWritableDatabase();

		// Because rawQueryWithArgs puts this array in the column list, emailAddress is the only
		// column read. The where clause and its argument are attached next.
		SelectionSpec s = h.rawQueryWithArgs("phone_contact_email",
				new String[] { "emailAddress" });

		s.setSelection("phone_contact_id = ?");
		// The id is bound as a string to the single ? placeholder.
		s.addArg(String.valueOf(id));

		Cursor r = a.query(context, s);

		while (r.moveToNext()) {
			// The column is looked up by name, so its position in the result does not matter.
			emails.add(r.getString(r.getColumnIndex("emailAddress")));
		}
		r.close();

		return emails;
	}

	private void insertNumbers(Context context, IPhoneContact contact)
			throws InsertException {
		DatabaseHelper h = ServiceLocator.getDatabaseHelper();
		DatabaseAccessor a = h.getWritableDatabase();

		// Same filtering as for emails: only numbers not already stored under this contact id are
		// inserted.
		List<String> newNumbers = getNewNumbers(context, contact);

		for (String number : newNumbers) {
			ContentValues values = new ContentValues();
			values.put("phoneNumber", number);
			values.put("phone_contact_id", contact.getId());
			ContentRow q = h.insert("phone_contact_number", values);
			a.insert(context, q);
		}
	}

	private List<String> getNewNumbers(Context context, IPhoneContact contact) {
		List<String> newNumbers = new ArrayList<String>();

		List<String> range = getExistingNumbers(context, contact);

		for (String number : contact.getPhoneNumbers()) {
			// Comparison is exact, so "+43 1" and "+431" count as different numbers and both would
			// be stored.
			if (!range.contains(number)) {
				newNumbers.add(number);
			}
		}
		return newNumbers;
	}

	private List<String> getExistingNumbers(Context context,
			IPhoneContact contact) {
		return queryNumbers(context, contact.getId());
	}

	private List<String> queryNumbers(Context context, long id) {
		List<String> numbers = new ArrayList<String>();

		DatabaseHelper h = ServiceLocator.getDatabaseHelper();

		DatabaseAccessor a = h.getWritableDatabase();
		SelectionSpec s = h.rawQueryWithArgs("phone_contact_number",
				new String[] { "phoneNumber" });

		s.setSelection("phone_contact_id = ?");

		s.addArg(String.valueOf(id));
		Cursor r = a.query(context, s);

		while (r.moveToNext()) {
			numbers.add(r.getString(r.getColumnIndex("phoneNumber")));
		}
		r.close();

		return numbers;
	}

	private long insertOrUpdateContact(Context context, IPhoneContact contact)
			throws InsertException {
		// Stays -1 if findByLookupKey fails in the update branch, because that exception is caught
		// below.
		long id = -1;

		DatabaseHelper h = ServiceLocator.getDatabaseHelper();
		DatabaseAccessor a = h.getWritableDatabase();

		try {
			// Existence is checked with a full findByLookupKey, which also loads that contact's
			// emails and numbers.
			if (!contactExists(context, contact)) {
				ContentValues values = new ContentValues();
				values.put("display_name", contact.getDisplayName());
				values.put("lookup_key", contact.getLookupKey());
				values.put("avatarFilename", contact.getAvatarFilename());

				ContentRow q = h.insert("phone_contact", values);
				// For a new contact, the id returned by the accessor's insert becomes the contact
				// id.
				id = a.insert(context, q);
			} else {
				// For an existing row, the id is read back by lookup key, because the update below
				// does not yield it.
				id = this.findByLookupKey(context, contact.getLookupKey())
						.getId();

				// lookup_key is left out because it is the key in the where clause; only the name
				// and avatar change.
				ContentValues values = new ContentValues();
				values.put("display_name", contact.getDisplayName());
				values.put("avatarFilename", contact.getAvatarFilename());

				// replace supplies only the table and values, so the where clause and its argument
				// are added to the returned spec before it runs.
				UpdateSpec q = h.replace("phone_contact", values);
				q.setWhere("lookup_key = ?");
				q.addWhereArg(contact.getLookupKey());

				a.update(context, q);
			}
		} catch (NotInDatabaseException e) {

			// Only the stack trace is printed; execution continues and the method returns -1.
			e.printStackTrace();
		}

		return id;
	}

	private SelectionSpec buildContactQuery(String selection,
			String[] selectionArgs) {

		DatabaseHelper h = ServiceLocator.getDatabaseHelper();

		// These four columns are the ones readContact reads by name.
		SelectionSpec s = h.queryWithArgs("phone_contact", new String[] { "_id",
				"display_name", "lookup_key", "avatarFilename" }, selection,
				selectionArgs);

		return s;
	}

	public IPhoneContact findByLookupKey(Context context, String lookupKey)
			throws NotInDatabaseException {
		SelectionSpec s = buildContactQuery("lookup_key = ?",
				new String[] { lookupKey });
		return readContact(context, s);
	}

	private IPhoneContact readContact(Context context, SelectionSpec s)
			throws NotInDatabaseException {
		DatabaseHelper h = ServiceLocator.getDatabaseHelper();
		DatabaseAccessor a = h.getWritableDatabase();

		// The factory's getOwnContact supplies the object to fill; the setters below overwrite its
		// fields when a row is found.
		IPhoneContact contact = ServiceLocator.getPhoneContactFactory()
				.getOwnContact();
		Cursor c = a.query(context, s);

		// Only the first matching row is used; any further rows with the same lookup key are
		// ignored.
		if (c.moveToNext()) {
			contact.setId(c.getLong(c.getColumnIndex("_id")));

			contact.setDisplayName(c
					.getString(c.getColumnIndex("display_name")));

			contact.setLookupKey(c.getString(c
					.getColumnIndex("lookup_key")));

			contact.setAvatarFilename(c.getString(c
					.getColumnIndex("avatarFilename")));

			// Child lists are loaded with the id just read, so the returned contact carries its
			// stored emails and numbers.
			contact.setEmails(queryEmails(context, contact.getId()));

			contact.setPhoneNumbers(queryNumbers(context, contact.getId()));

			c.close();
		} else {
			// The cursor is closed on both branches, before either returning or throwing.
			c.close();
			throw new NotInDatabaseException();
		}
		return contact;
	}

	private boolean contactExists(Context context, IPhoneContact contact) {
		return existsByLookupKey(context, contact.getLookupKey());
	}

	private boolean existsByLookupKey(Context context, String lookupKey) {
		// A missing row is signalled by an exception, which this method turns into false.
		boolean exists = false;
		try {
			findByLookupKey(context, lookupKey);
			exists = true;
		} catch (NotInDatabaseException e) {
			e.printStackTrace();
		}
		return exists;
	}
}
