/*
 * Maps user objects to and from the user table, where a row is identified either by its local _id
 * or by the pair userId and siteId. Inserts skip rows that already exist and return the stored id
 * instead. Updates write only the fields set on the user and match on _id when it is positive,
 * otherwise on the pair. Every lookup builds a SelectionSpec and runs it through findBySpec, where
 * readUser converts the first row by column position in the order userColumns lists them.
 * insertUser and updateUser finish by reading the row back, so callers get the stored state rather
 * than their input.
 */
package at.g4g.shakeit.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.ContentRow;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.classes.UpdateSpec;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class UserDao implements at.g4g.shakeit.interfaces.services.UserDao {

	public long insertUserRow(Context context, IUser user)
			throws InsertException {
		// insertQuery returns null for a null user, and insertRow then returns -1 without touching
		// the database.
		ContentRow q = insertQuery(user);
		long id = insertRow(context, q);
		return id;
	}

	private long insertRow(Context context, ContentRow q) throws InsertException {
		long id = -1;
		if (q != null) {
			DatabaseAccessor a = ServiceLocator.getDatabaseHelper().getWritableDatabase();
			// The check uses the values about to be inserted. insertValues never puts _id, so
			// findByValues matches on userId and siteId.
			if (!rowExists(context, q)) {
				id = a.insert(context, q);
			} else {
				try {
					// For an existing row the stored _id is returned instead of inserting a
					// duplicate. If that lookup fails, id stays -1.
					id = findByRow(context, q).getId();
				} catch (NotInDatabaseException e) {

					e.printStackTrace();
				}
			}
		}
		return id;
	}

	public IUser findById(Context context, long userId)
			throws NotInDatabaseException {
		SelectionSpec selectionSpec = idQuery(userId);
		return findBySpec(context, selectionSpec);
	}

	@Override
	public IUser getUserById(Context context, long userId, int siteUserId)
			throws NotInDatabaseException {
		// The pair is built from the user id and site id, and pairQuery matches it against the
		// userId and siteId columns.
		IIdPair p = ServiceLocator.getIdPairFactory().createIdPair(userId, siteUserId);
		return findByPair(context, p);
	}

	public IUser findByPair(Context context, IIdPair pair)
			throws NotInDatabaseException {
		SelectionSpec q = pairQuery(pair);
		return findBySpec(context, q);
	}

	@Override
	public IUser getUserByName(Context context, String phoneNumber)
			throws NotInDatabaseException {
		// Looks the row up by an exact phoneNumber match.
		SelectionSpec q = phoneQuery(phoneNumber);
		return findBySpec(context, q);
	}

	public int updateUserRow(Context context, IUser user)
			throws NotInDatabaseException {
		// The row must already exist; hasKey chooses the same key as the where clause below.
		if (!hasKey(context, user)) {
			throw new NotInDatabaseException();
		}

		String where;
		String[] whereValues;
		// A positive local id takes priority. For example, id 7 gives "_id = ?" with ["7"], while
		// a null id with userId 42 and siteId 3 gives the pair clause with ["42", "3"].
		if (user.getId() != null && user.getId().longValue() > 0) {
			where = "_id = ?";
			whereValues = new String[] { String.valueOf(user.getId()) };
		} else {
			where = "userId = ? AND siteId = ?";
			whereValues = new String[] { String.valueOf(user.getUserId()),
					String.valueOf(user.getSiteId()) };
		}

		// Only fields that are set get written, so the update leaves other columns as they were.
		// The exceptions are isOnline and isContact, which are always written.
		ContentValues values = toContentValues(user);
		UpdateSpec q = ServiceLocator.getDatabaseHelper().update("user", values,
				where, whereValues);

		int num = updateRows(context, q);

		return num;
	}

	private int updateRows(Context context, UpdateSpec q) {
		DatabaseAccessor a = ServiceLocator.getDatabaseHelper().getWritableDatabase();
		int num = a.update(context, q);
		return num;
	}

	private ContentValues toContentValues(IUser user) {
		ContentValues values = new ContentValues();
		// Empty strings are treated like null and skipped, so this path cannot set a text column
		// to an empty string.
		if (user.getUsername() != null && user.getUsername().length() > 0) {
			values.put("username", user.getUsername());
		}
		if (user.getStatus() != null) {
			values.put("status", user.getStatus());
		}
		if (user.getStatusMessage() != null
				&& user.getStatusMessage().length() > 0) {
			values.put("statusMessage", user.getStatusMessage());
		}
		// avatarSiteId is written only together with a positive avatarId.
		if (user.getAvatarId() != null && user.getAvatarId().longValue() > 0) {
			values.put("avatarId", user.getAvatarId());
			values.put("avatarSiteId", user.getAvatarSiteId());
		}
		if (user.getAvatarFilename() != null
				&& user.getAvatarFilename().length() > 0) {
			values.put("avatarFilename", user.getAvatarFilename());
		}
		if (user.getFacebookId() != null && user.getFacebookId().length() > 0) {
			values.put("facebookId", user.getFacebookId());
		}
		if (user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0) {
			values.put("phoneNumber", user.getPhoneNumber());
		}
		if (user.getLatitude() != null) {
			values.put("latitude", user.getLatitude());
		}
		if (user.getLongitude() != null) {
			values.put("longitude", user.getLongitude());
		}

		// Put as booleans on every update, whereas insertValues stores the same columns as 1 or 0.
		values.put("isOnline", user.isOnline());
		if (user.getLastOnline() != null) {
			// Stored in whole seconds. A Date at 1500 ms becomes 1, and readUser multiplies by
			// 1000 to restore it, which drops the milliseconds.
			values.put("lastOnline", user.getLastOnline().getTime() / 1000);
		}

		values.put("isContact", user.isContact());
		return values;
	}

	private IUser findBySpec(Context context, SelectionSpec s)
			throws NotInDatabaseException {
		IUser user = null;
		DatabaseAccessor a = ServiceLocator.getDatabaseHelper().getWritableDatabase();

		Cursor c = a.query(context, s);
		// readUser consumes at most the first row. Its null result, from no row or from a
		// ModelException, becomes NotInDatabaseException below.
		user = readUser(c);
		// The cursor is closed before the null check, so it is closed on both outcomes.
		c.close();

		if (user == null) {
			throw new NotInDatabaseException();
		}

		return user;
	}

	@Override
	public IUser insertUser(Context context, IUser user) throws InsertException {
		IUser i = null;
		long id = insertUserRow(context, user);
		try {
			// The row is reread by the id insertUserRow returned. With -1 the lookup fails, the
			// exception is printed and null is returned.
			i = findById(context, id);
		} catch (NotInDatabaseException e) {

			e.printStackTrace();
		}
		return i;
	}

	@Override
	public IUser updateUser(Context context, IUser user) throws InsertException {

		IUser u = null;
		long id = 0;
		long userId = 0;
		int siteId = 0;

		// A user with no matching row is inserted instead, and the returned id drives the reread
		// below.
		if (!hasKey(context, user)) {
			id = insertUserRow(context, user);
		} else {
			try {
				updateUserRow(context, user);

				// Records which key to reread by, following the same choice of where clause as
				// updateUserRow.
				if (user.getId() != null && user.getId().longValue() > 0) {
					id = user.getId();

				} else {
					userId = user.getUserId();
					siteId = user.getSiteId();
				}
			} catch (NotInDatabaseException e) {

				e.printStackTrace();
			}
		}

		try {
			// Any id that is not positive, including -1 from a failed insert, falls back to the
			// pair lookup. userId and siteId are still 0 if no branch assigned them.
			u = id > 0 ? findById(context, id)
					: getUserById(context, userId, siteId);
		} catch (NotInDatabaseException e) {

			e.printStackTrace();
		}
		
		return u;
	}

	private IUser readUser(Cursor c) {
		IUser user = null;
		if (c.moveToNext()) {
			try {
				// Indices 0 to 16 follow the order in userColumns, so adding or reordering a
				// column there needs the same change here.
				Long id = c.getLong(0);
				String username = c.getString(1);
				Integer status = c.getInt(2);
				Long userId = c.getLong(3);
				Integer siteId = c.getInt(4);
				String statusMessage = c.getString(5);
				Long avatarId = c.getLong(6);
				Integer avatarSiteId = c.getInt(7);
				String phoneNumber = c.getString(8);
				String facebookId = c.getString(9);
				Double latitude;
				// latitude, longitude and lastOnline are checked with isNull so that an absent
				// value stays null; the other columns are read directly.
				if (!c.isNull(10)) {
					latitude = c.getDouble(10);
				} else {
					latitude = null;
				}
				Double longitude;
				if (!c.isNull(11)) {
					longitude = c.getDouble(11);
				} else {
					longitude = null;
				}
				String avatarFilename = c.getString(12);
				// Stored integers map to booleans: 0 is false and anything else is true.
				Boolean isOnline = c.getInt(13) != 0 ? true : false;
				Date lastOnline = !c.isNull(14) ? new Date(
						c.getLong(14) * 1000) : null;
				Boolean isContact = c.getInt(15) != 0 ? true : false;
				// Seconds to milliseconds as for lastOnline; for example, a stored 1700 becomes
				// 1700000 ms.
				Date friendsSince = new Date(c.getLong(16) * 1000);
				user = ServiceLocator.getUserFactory().createUser(username, status, userId,
						siteId, statusMessage, avatarId, avatarSiteId,
						phoneNumber, facebookId, latitude, longitude,
						avatarFilename, isOnline, lastOnline, isContact,
						friendsSince);

				// The local _id is set afterwards because the createUser call above passes no
				// local id.
				user.setId(id);

			} catch (ModelException e1) {
				// A ModelException leaves user null, which findBySpec reports as
				// NotInDatabaseException.
				e1.printStackTrace();
			}
		}
		return user;
	}

	private SelectionSpec pairQuery(IIdPair pair) {
		String where = "userId = ? AND siteId = ?";

		// Both values are bound as strings to the two placeholders, in order.
		String[] whereValues = new String[] { String.valueOf(pair.getId()),
				String.valueOf(pair.getSiteId()) };
		SelectionSpec s = ServiceLocator.getDatabaseHelper().queryWithArgs("user",
				userColumns(), where, whereValues);
		return s;
	}

	private SelectionSpec phoneQuery(String phoneNumber) {
		String where = "phoneNumber = ?";

		String[] whereValues = new String[] { String.valueOf(phoneNumber) };

		SelectionSpec s = ServiceLocator.getDatabaseHelper().queryWithArgs("user",
				userColumns(), where, whereValues);
		return s;
	}

	private SelectionSpec idQuery(long id) {
		String where = "_id = ?";

		String[] whereValues = new String[] { String.valueOf(id) };
		SelectionSpec s = ServiceLocator.getDatabaseHelper().queryWithArgs("user",
				userColumns(), where, whereValues);
		return s;
	}

	private String[] userColumns() {
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("username");
		columns.add("status");
		columns.add("userId");
		columns.add("siteId");
		columns.add("statusMessage");
		columns.add("avatarId");
		columns.add("avatarSiteId");
		columns.add("phoneNumber");
		columns.add("facebookid");
		columns.add("latitude");
		columns.add("longitude");
		columns.add("avatarFilename");
		columns.add("isOnline");
		columns.add("lastOnline");
		columns.add("isContact");
		columns.add("friends_since_date");

		// This order fixes the column indices that readUser reads by position.
		return Utils.toStringArray(columns);
	}

	private ContentRow insertQuery(IUser user) {
		ContentRow q = null;
		if (user != null) {
			ContentValues v = insertValues(user);
			q = ServiceLocator.getDatabaseHelper().insert("user", v);
		}

		return q;
	}

	private ContentValues insertValues(IUser user) {
		ContentValues values = new ContentValues();

		// Unlike toContentValues, most fields are put even when null; facebookId and phoneNumber
		// are put only when non-empty.
		values.put("userId", user.getUserId());
		values.put("siteId", user.getSiteId());
		values.put("username", user.getUsername());
		values.put("status", user.getStatus());
		values.put("statusMessage", user.getStatusMessage());
		values.put("avatarId", user.getAvatarId());
		values.put("avatarSiteId", user.getAvatarSiteId());
		values.put("avatarFilename", user.getAvatarFilename());
		if (user.getFacebookId() != null && user.getFacebookId().length() > 0) {
			values.put("facebookId", user.getFacebookId());
		}
		if (user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0) {
			values.put("phoneNumber", user.getPhoneNumber());
		}
		values.put("latitude", user.getLatitude());
		values.put("longitude", user.getLongitude());
		if (user.isOnline()) {
			// Booleans are stored as 1 or 0, and readUser maps them back with != 0.
			values.put("isOnline", 1);
		} else {
			values.put("isOnline", 0);
		}
		if (user.getLastOnline() != null) {
			values.put("lastOnline", user.getLastOnline().getTime() / 1000);
		}

		if (user.isContact()) {
			values.put("isContact", 1);
		} else {
			values.put("isContact", 0);
		}

		return values;
	}

	// Looks the user up by local id if set, else by userId and siteId
	private boolean hasKey(Context context, IUser user) {
		ContentValues values = new ContentValues();

		if (user.getId() != null && user.getId().longValue() > 0) {
			values.put("_id", user.getId());
		} else if (user.getUserId() != null && user.getUserId().longValue() > 0) {
			values.put("userId", user.getUserId());
			values.put("siteId", user.getSiteId());
		}

		// With neither a positive _id nor a positive userId, the map stays empty, findByValues
		// throws and the result is false. For example, a user with a null id and userId 0 counts
		// as absent.
		return existsForValues(context, values);
	}

	private boolean rowExists(Context context, ContentRow q) {
		// These are the insert values, so in practice the check is by userId and siteId.
		ContentValues values = q.getValues();
		return existsForValues(context, values);
	}

	private IUser findByRow(Context context, ContentRow q)
			throws NotInDatabaseException {
		ContentValues values = q.getValues();
		return findByValues(context, values);
	}

	private boolean existsForValues(Context context, ContentValues values) {
		boolean exists = false;
		try {
			// Existence is decided by a full read, so any NotInDatabaseException, including one
			// from a row readUser could not convert, means false.
			findByValues(context, values);
			exists = true;
		} catch (NotInDatabaseException e) {
		}
		return exists;
	}

	private IUser findByValues(Context context, ContentValues values)
			throws NotInDatabaseException {
		// At least one key is required, and _id takes priority over userId.
		if (values.getAsLong("_id") == null && values.getAsLong("userId") == null) {
			throw new NotInDatabaseException();
		}
		// When userId is used, siteId must also be present, because intValue() is called on it
		// directly.
		return values.getAsLong("_id") != null ? findById(context, values
				.getAsLong("_id").longValue()) : this.getUserById(context,
				values.getAsLong("userId").longValue(),
				values.getAsInteger("siteId").intValue());
	}
}
