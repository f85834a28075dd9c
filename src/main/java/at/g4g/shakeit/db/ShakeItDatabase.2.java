package at.g4g.shakeit.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper for the app's database. onUpgrade migrates an existing database one schema
 * version at a time.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {

	private static ShakeItDatabase instance = null;

	// Applies each schema change in turn, from the old version up to the new one.
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		Log.w("DB", "Upgrading database from version " + oldVersion + " to "
				+ newVersion);

		// Each step is tested only against oldVersion, never chained with else, so a database
		// several versions behind runs every later block in ascending order. Later blocks rely on
		// tables and columns made by earlier ones. Versions with no block here, such as 26, 55, 61
		// to 66 and 84, change nothing, and a database at such a version starts at the next higher
		// block. SQLiteOpenHelper runs onUpgrade inside one transaction and stores the new version
		// only if it returns normally. An uncaught SQLException from any step rolls everything
		// back, and the next open retries from the same oldVersion.
		if (oldVersion < 1) {
			database.execSQL("ALTER TABLE user ADD COLUMN avatarFilename TEXT;");
		}

		if (oldVersion < 2) {
			database.execSQL("ALTER TABLE groups ADD COLUMN avatarId INTEGER;");
			database.execSQL("ALTER TABLE groups ADD COLUMN avatarSiteId INTEGER;");
			database.execSQL("ALTER TABLE groups ADD COLUMN avatarFilename TEXT;");
		}

		if (oldVersion < 3) {
			database.execSQL("CREATE TABLE old_shakes ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL );");
		}

		if (oldVersion < 4) {
			database.execSQL("CREATE TABLE incoming_shakes ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, message TEXT,  timestamp INTEGER NOT NULL DEFAULT 0);");
		}

		if (oldVersion < 5) {
			database.execSQL("CREATE TABLE look_around_results ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL );");
		}

		if (oldVersion < 6) {
			database.execSQL("CREATE TABLE profile_picture ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, type INTEGER NOT NULL, pictureId INTEGER NOT NULL, pictureSiteId INTEGER NOT NULL, title TEXT, description TEXT, tags TEXT, is_preview INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL, transfer_progress INTEGER NOT NULL )");
			database.execSQL("CREATE INDEX idx_profile_picture ON profile_picture (userId, siteId)");
		}

		if (oldVersion < 7) {
			database.execSQL("CREATE TABLE contact_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, push_messaging INTEGER NOT NULL, can_view_sexy INTEGER NOT NULL, contact_locked INTEGER NOT NULL, birthday_notifications INTEGER NOT NULL, can_see_my_location INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_contact_setting ON contact_setting (userId, siteId)");
		}

		if (oldVersion < 8) {
			database.execSQL("CREATE TABLE notification_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, sound_name TEXT, sound_volume INTEGER, start_time INTEGER, end_time INTEGER)");
		}

		if (oldVersion < 9) {
			// SQLite only accepts ADD COLUMN with NOT NULL when a non-null DEFAULT is given. The
			// default also fills every existing row, here with 0.
			database.execSQL("ALTER TABLE notification_setting ADD COLUMN limit_by_time INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 10) {
			database.execSQL("CREATE TABLE moment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, momentId INTEGER NOT NULL, momentSiteId INTEGER NOT NULL, userId INTEGER, siteId INTEGER, content TEXT NOT NULL, timestamp INTEGER NOT NULL, likes INTEGER NOT NULL DEFAULT 0, canComment INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_moment_user ON moment (userId, siteId)");
			database.execSQL("CREATE INDEX idx_moment_mmt ON moment (momentId, momentSiteId)");

			database.execSQL("CREATE TABLE moment_attachment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL, filename TEXT NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, moment_id INTEGER NOT NULL );");

			database.execSQL("CREATE TABLE moment_comment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER, siteId INTEGER, commentId INTEGER NOT NULL, commentSiteId INTEGER NOT NULL, content TEXT NOT NULL, timestamp INTEGER NOT NULL, moment_id INTEGER NOT NULL)");

		}

		if (oldVersion < 11) {
			database.execSQL("ALTER TABLE moment ADD COLUMN authorId INTEGER NOT NULL DEFAULT 0;");
			database.execSQL("ALTER TABLE moment ADD COLUMN authorSiteId INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 12) {
			database.execSQL("ALTER TABLE moment ADD COLUMN liked INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 13) {
			database.execSQL("CREATE TABLE chat_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, bgImageId INTEGER, bgImageSiteId INTEGER, fgColor TEXT, bgColor TEXT, alwaysForceReceiptConfirmation INTEGER, alwaysSendReceiptConfirmation INTEGER );");

		}

		if (oldVersion < 14) {
			// The table is recreated with exactly the columns it had, so this step only discards
			// every chat_setting row.
			database.execSQL("DROP TABLE chat_setting");
			database.execSQL("CREATE TABLE chat_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, bgImageId INTEGER, bgImageSiteId INTEGER, fgColor TEXT, bgColor TEXT, alwaysForceReceiptConfirmation INTEGER, alwaysSendReceiptConfirmation INTEGER );");

		}

		if (oldVersion < 15) {
			database.execSQL("ALTER TABLE chat_setting ADD COLUMN bgImageFilename TEXT;");
		}

		if (oldVersion < 16) {
			database.execSQL("CREATE TABLE exchanged_media ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, contentType INTEGER NOT NULL, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_exchanged_media ON exchanged_media (userId, siteId)");
		}

		if (oldVersion < 17) {
			database.execSQL("CREATE TABLE file_store ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, filename TEXT)");
		}

		if (oldVersion < 18) {
			database.execSQL("CREATE TABLE look_around_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, distance INTEGER NOT NULL, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests TEXT)");
		}

		if (oldVersion < 19) {
			database.execSQL("CREATE TABLE sent_sexy_request ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_sent_sexy_request ON sent_sexy_request (userId, siteId)");
		}

		if (oldVersion < 20) {
			// Dropping and recreating discards every message_attachment row, and the new columns
			// refer to file_store by file_store_id.
			database.execSQL("DROP TABLE message_attachment;");
			database.execSQL("CREATE TABLE message_attachment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, file_store_id INTEGER NOT NULL, message_id INTEGER NOT NULL );");
		}

		if (oldVersion < 21) {
			// delete with a null where clause removes every row. The table itself stays in place.
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
		}

		if (oldVersion < 22) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
		}

		if (oldVersion < 23) {
			// The rebuild replaces pictureId, pictureSiteId and transfer_progress with
			// file_store_id. Every existing profile picture row is lost.
			database.execSQL("DROP TABLE profile_picture;");
			database.execSQL("CREATE TABLE profile_picture ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, type INTEGER NOT NULL, title TEXT, description TEXT, tags TEXT, is_preview INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL, file_store_id INTEGER NOT NULL )");
		}

		// file_store is emptied together with message_attachment and profile_picture. Both of
		// those hold file_store_id values, so no row is left pointing at a file_store row that is
		// gone.
		if (oldVersion < 24) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			database.delete("file_store", null, null);
			database.delete("profile_picture", null, null);
		}

		if (oldVersion < 25) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			database.delete("file_store", null, null);
			database.delete("profile_picture", null, null);
			database.execSQL("DROP TABLE file_store;");
			database.execSQL("CREATE TABLE file_store ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, storageType INTEGER NOT NULL, filename TEXT)");
		}

		if (oldVersion < 27) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			database.delete("file_store", null, null);
			database.delete("profile_picture", null, null);

		}

		if (oldVersion < 28) {
			// Creating this index throws SQLException if file_store already holds two rows with
			// the same (fileId, fileSiteId). When upgrading from below 27, the block above has
			// just emptied the table.
			database.execSQL("CREATE UNIQUE INDEX idx_file_store_unique ON file_store (fileId, fileSiteId);");
		}

		if (oldVersion < 29) {
			database.execSQL("CREATE TABLE incoming_sexy_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_incoming_sexy_requests ON incoming_sexy_requests (userId, siteId)");
		}

		if (oldVersion < 30) {
			database.execSQL("CREATE TABLE contact_notification_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, sound_name TEXT, sound_volume INTEGER, start_time INTEGER, end_time INTEGER, notificationId INTEGER NOT NULL, notificationSiteId INTEGER NOT NULL, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		if (oldVersion < 31) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			// The table was already emptied above. Dropping it also removes its indexes, so each
			// index is recreated after the new table.
			database.execSQL("DROP TABLE message");
			database.execSQL("CREATE TABLE message ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, messageId INTEGER, messageSiteId INTEGER, contentType INTEGER NOT NULL, senderId INTEGER NOT NULL, senderSiteId INTEGER NOT NULL, timestamp INTEGER NOT NULL, content TEXT NOT NULL, sendStatus INTEGER NOT NULL, origin INTEGER NOT NULL, unread_flag INTEGER NOT NULL, chat_id INTEGER NOT NULL );");
			database.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
			database.execSQL("CREATE INDEX idx_message_chat_id_unread ON message ( chat_id, unread_flag );");
			database.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
			database.execSQL("CREATE INDEX idx_message_origin ON message ( origin );");
			database.execSQL("CREATE INDEX idx_message_idsearch ON message ( senderId, senderSiteId, content, chat_id, timestamp );");
		}

		if (oldVersion < 32) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			// This rebuild removes the origin column and the indexes on origin and on the content
			// search. Only the four indexes below remain.
			database.execSQL("DROP TABLE message");
			database.execSQL("CREATE TABLE message ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, messageId INTEGER, messageSiteId INTEGER, contentType INTEGER NOT NULL, senderId INTEGER NOT NULL, senderSiteId INTEGER NOT NULL, timestamp INTEGER NOT NULL, content TEXT NOT NULL, sendStatus INTEGER NOT NULL, unread_flag INTEGER NOT NULL, chat_id INTEGER NOT NULL );");
			database.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
			database.execSQL("CREATE INDEX idx_message_chat_id_unread ON message ( chat_id, unread_flag );");
			database.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
			database.execSQL("CREATE INDEX idx_message_id ON message ( messageId, messageSiteId );");
		}

		if (oldVersion < 33) {
			database.execSQL("ALTER TABLE file_store ADD COLUMN localComplete INTEGER NOT NULL DEFAULT 0;");
			// The new column is 0 for every existing row. Only rows whose transfer_progress is
			// exactly 100 are marked complete: 100 becomes 1, and 99 stays 0.
			database.execSQL("UPDATE file_store SET localComplete = 1 WHERE transfer_progress = 100;");
		}

		if (oldVersion < 34) {
			// unread_flag and sendStatus move out of message into this table, and the UNIQUE
			// message_id allows at most one flags row per message. The message table rebuilt below
			// no longer has those columns.
			database.execSQL("CREATE TABLE message_flags ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, message_id INTEGER NOT NULL UNIQUE, unread_flag INTEGER NOT NULL, sendStatus INTEGER NOT NULL )");

			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			// SQLite table names are case-insensitive, so this drops the message table.
			database.execSQL("DROP TABLE MESSAGE");
			database.execSQL("CREATE TABLE message ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, messageId INTEGER, messageSiteId INTEGER, contentType INTEGER NOT NULL, senderId INTEGER NOT NULL, senderSiteId INTEGER NOT NULL, timestamp INTEGER NOT NULL, content TEXT NOT NULL, chat_id INTEGER NOT NULL );");
			database.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
			database.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
			database.execSQL("CREATE INDEX idx_message_id ON message ( messageId, messageSiteId );");

		}

		if (oldVersion < 35) {
			// Every stored distance is multiplied once. For example, 5 becomes 5000. The step must
			// not run twice, and it only runs again if the upgrade as a whole is rolled back.
			database.execSQL("UPDATE look_around_setting SET distance = distance * 1000;");
		}

		if (oldVersion < 36) {
			database.execSQL("ALTER TABLE message_flags ADD COLUMN readConfirmationStatus INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 37) {
			database.execSQL("CREATE TABLE shake_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests BLOB)");
		}

		if (oldVersion < 38) {
			database.execSQL("CREATE TABLE profile ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userID INTEGER NOT NULL, siteID INTEGER NOT NULL, first_name TEXT NOT NULL, last_name TEXT NOT NULL, age INTEGER, gender INTEGER, gender_comment TEXT, lives_at TEXT, distance REAL, birth_date INTEGER, sexual_orientation INTEGER, sexual_orientation_comment TEXT, height INTEGER, weight INTEGER, hair_color INTEGER, hair_color_comment TEXT, stature INTEGER, stature_comment TEXT, hair_length INTEGER, hair_length_comment TEXT, eye_color INTEGER, eye_color_comment TEXT, jewelry BLOB, jewelry_comment TEXT, smoker INTEGER, origin TEXT, origin_comment TEXT, children INTEGER, children_comment TEXT, religion INTEGER, religion_comment TEXT, living_situation TEXT, education INTEGER, education_comment TEXT, job TEXT, income REAL, relationship INTEGER, relationship_comment TEXT, interested_in BLOB, interested_in_comment TEXT, looking_for BLOB, looking_for_comment TEXT, description TEXT )");
		}

		if (oldVersion < 39) {
			database.execSQL("ALTER TABLE chat ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 40) {
			database.execSQL("CREATE TABLE phone_contact ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, display_name TEXT NOT NULL, lookup_key TEXT NOT NULL, avatarFilename TEXT)");
			database.execSQL("CREATE TABLE phone_contact_email ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, emailAddress TEXT NOT NULL, phone_contact_id INTEGER NOT NULL )");
			database.execSQL("CREATE TABLE phone_contact_number ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, phoneNumber TEXT NOT NULL, phone_contact_id INTEGER NOT NULL )");
		}

		if (oldVersion < 41) {

			// SQLite's ALTER TABLE cannot drop a NOT NULL constraint, so file_store is copied to a
			// temporary table, dropped, recreated with fileId and fileSiteId nullable, and copied
			// back. The temporary table lives only for this connection.
			database.execSQL("CREATE TEMPORARY TABLE file_store_bak ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER, fileSiteId INTEGER, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, storageType INTEGER NOT NULL, filename TEXT, localComplete INTEGER NOT NULL)");
			// Writing rowid and _id from the same source value keeps every _id unchanged, so
			// file_store_id values stored in message_attachment and profile_picture still point at
			// the same rows. SQLite also raises the AUTOINCREMENT counter to the highest copied
			// _id.
			database.execSQL("INSERT INTO file_store_bak (rowid, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete) SELECT _id, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete FROM file_store");

			database.execSQL("DROP TABLE file_store");

			database.execSQL("CREATE TABLE file_store ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER, fileSiteId INTEGER, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, storageType INTEGER NOT NULL, filename TEXT, localComplete INTEGER NOT NULL)");
			database.execSQL("INSERT INTO file_store (rowid, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete) SELECT _id, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete FROM file_store_bak");

			database.execSQL("DROP TABLE file_store_bak");

			// Dropping file_store also dropped its unique index, so it has to be created again
			// here. SQLite treats NULLs in a unique index as distinct, so rows with a NULL fileId
			// never collide with each other.
			database.execSQL("CREATE UNIQUE INDEX idx_file_store_unique ON file_store (fileId, fileSiteId);");
		}

		if (oldVersion < 42) {
			// Existing rows get 'application/octet-stream' as their mimeType. The column is added
			// after the rebuild above, so the rebuild does not need to copy it.
			database.execSQL("ALTER TABLE file_store ADD COLUMN mimeType TEXT NOT NULL DEFAULT 'application/octet-stream'");
		}

		if (oldVersion < 43) {
			database.execSQL("ALTER TABLE user ADD COLUMN isOnline INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE user ADD COLUMN lastOnline INTEGER");
		}

		if (oldVersion < 44) {
			// Every moment, comment and attachment is deleted, so no existing moment keeps the
			// default public value of 0.
			database.execSQL("ALTER TABLE moment ADD COLUMN public INTEGER NOT NULL DEFAULT 0");
			database.execSQL("DELETE FROM moment");
			database.execSQL("DELETE FROM moment_comment");
			database.execSQL("DELETE FROM moment_attachment");
		}

		if (oldVersion < 45) {
			database.execSQL("DELETE FROM moment");
			database.execSQL("DELETE FROM moment_comment");
			database.execSQL("DELETE FROM moment_attachment");
		}

		if (oldVersion < 46) {
			// The recreated table holds a file_store_id in place of its own file columns. Old
			// attachment rows are not carried over.
			database.execSQL("DROP TABLE moment_attachment");
			database.execSQL("CREATE TABLE moment_attachment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, file_store_id INTEGER NOT NULL, moment_id INTEGER NOT NULL );");
		}

		if (oldVersion < 47) {
			database.execSQL("CREATE TABLE visitor ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, last_visited INTEGER NOT NULL )");
			database.execSQL("CREATE UNIQUE INDEX idx_visitor_user ON visitor (userId, siteId)");
		}

		if (oldVersion < 48) {
			database.execSQL("ALTER TABLE look_around_results ADD COLUMN latitude REAL");
			database.execSQL("ALTER TABLE look_around_results ADD COLUMN longitude REAL");
			database.execSQL("ALTER TABLE look_around_results ADD COLUMN gender INTEGER");
		}

		if (oldVersion < 49) {
			database.execSQL("ALTER TABLE look_around_setting ADD COLUMN hide_friends INTEGER");
		}

		if (oldVersion < 50) {
			database.execSQL("CREATE TABLE shake_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
			database.execSQL("CREATE TABLE look_around_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		if (oldVersion < 51) {
			database.execSQL("CREATE TABLE sexy_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		if (oldVersion < 52) {
			// Both tables are dropped for good. Nothing later in this method recreates them.
			database.execSQL("DROP TABLE shake_requests");
			database.execSQL("DROP TABLE sexy_requests");

			database.execSQL("ALTER TABLE look_around_requests ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE incoming_shakes ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE incoming_sexy_requests ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
		}

		if (oldVersion < 53) {
			database.execSQL("ALTER TABLE look_around_requests ADD COLUMN message TEXT");
		}

		if (oldVersion < 54) {
			database.execSQL("ALTER TABLE old_shakes ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE old_shakes ADD COLUMN latitude REAL ");
			database.execSQL("ALTER TABLE old_shakes ADD COLUMN longitude REAL ");
			database.execSQL("ALTER TABLE old_shakes ADD COLUMN distance INTEGER ");
		}

		if (oldVersion < 56) {
			database.execSQL("CREATE TABLE profile_entry_public ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, profileId INTEGER NOT NULL, isPublic INTEGER DEFAULT 0 );");
		}

		if (oldVersion < 57) {
			database.execSQL("DROP TABLE profile ");
			database.execSQL("CREATE TABLE profile ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userID INTEGER NOT NULL, siteID INTEGER NOT NULL, first_name TEXT, last_name TEXT, age INTEGER, gender INTEGER, gender_comment TEXT, lives_at TEXT, distance REAL, birth_date INTEGER, sexual_orientation INTEGER, sexual_orientation_comment TEXT, height INTEGER, weight INTEGER, hair_color INTEGER, hair_color_comment TEXT, stature INTEGER, stature_comment TEXT, hair_length INTEGER, hair_length_comment TEXT, eye_color INTEGER, eye_color_comment TEXT, jewelry BLOB, jewelry_comment TEXT, smoker INTEGER, origin TEXT, origin_comment TEXT, children INTEGER, children_comment TEXT, religion INTEGER, religion_comment TEXT, living_situation TEXT, education INTEGER, education_comment TEXT, job TEXT, income REAL, relationship INTEGER, relationship_comment TEXT, interested_in BLOB, interested_in_comment TEXT, looking_for BLOB, looking_for_comment TEXT, description TEXT )");
		}

		if (oldVersion < 58) {
			database.execSQL("CREATE TABLE deleted_group (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL)");
		}

		if (oldVersion < 59) {
			database.execSQL("CREATE TABLE blocked_user (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		if (oldVersion < 60) {
			database.execSQL("ALTER TABLE user ADD COLUMN isContact INTEGER NOT NULL DEFAULT 0");
		}

		if (oldVersion < 67) {
			try {
				// Any SQLException here is swallowed and the remaining steps still run. For
				// example, SQLite rejects adding a column that already exists.
				database.execSQL("ALTER TABLE profile_picture ADD COLUMN thumbnail TEXT");
			} catch (SQLException sqlex) {

			}
		}

		if (oldVersion < 68) {
			database.execSQL("CREATE TABLE hide_chat_message_up_to (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, messageCount INTEGER NOT NULL)");
		}

		if (oldVersion < 69) {
			// Add new Settings for Contacts and other users
			database.execSQL("CREATE TABLE someone_elses_contact_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, push_messaging INTEGER NOT NULL, can_view_sexy INTEGER NOT NULL, contact_locked INTEGER NOT NULL, birthday_notifications INTEGER NOT NULL, can_see_my_location INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_someone_elses_contact_setting ON someone_elses_contact_setting (userId, siteId)");
		}

		if (oldVersion < 70) {
			database.execSQL("ALTER TABLE chat ADD COLUMN currentInputText TEXT");
		}

		if (oldVersion < 71) {
			database.execSQL("ALTER TABLE message ADD COLUMN readDate INTEGER");
		}
		if (oldVersion < 72) {
			database.execSQL("ALTER TABLE chat ADD COLUMN last_message_id INTEGER");
			// last_message_id is NULL in every chat row until updateLastMessageIds runs here, in
			// the same upgrade transaction.
			updateLastMessageIds(database);
		}
		if (oldVersion < 73) {
			database.execSQL("ALTER TABLE profile ADD COLUMN user_name TEXT");
		}
		if (oldVersion < 74) {
			database.execSQL("ALTER TABLE user ADD COLUMN friends_since_date INTEGER");
		}
		if (oldVersion < 75) {
			// Rebuilding instead of altering changes interests from TEXT to BLOB, which SQLite's
			// ALTER TABLE cannot do. All existing look_around_setting rows are lost.
			database.execSQL("Drop TABLE look_around_setting");
			database.execSQL("CREATE TABLE look_around_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, distance INTEGER NOT NULL, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests BLOB, hide_friends INTEGER)");

			// shake_setting is recreated with the same columns as before, so the only effect is
			// that its rows are discarded.
			database.execSQL("Drop TABLE shake_setting");
			database.execSQL("CREATE TABLE shake_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests BLOB)");
		}

		if (oldVersion < 76) {
			database.execSQL("CREATE TABLE user_has_read_message_in_group_chat (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL,user_id INTEGER NOT NULL, message_id INTEGER NOT NULL, chat_id INTEGER NOT NULL);");
		}

		if (oldVersion < 77) {
			database.execSQL("CREATE TABLE new_like ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, moment_id INTEGER NOT NULL, site_id INTEGER NOT NULL)");
			database.execSQL("CREATE TABLE new_comment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, moment_id INTEGER NOT NULL, site_id INTEGER NOT NULL)");
		}

		if (oldVersion < 78) {
			database.execSQL("ALTER TABLE chat ADD COLUMN startDateMessage INTEGER");
		}

		if (oldVersion < 79) {
			database.execSQL("ALTER TABLE contact_setting ADD COLUMN always_force_send_read_confirmation INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE someone_elses_contact_setting ADD COLUMN always_force_send_read_confirmation INTEGER NOT NULL DEFAULT 0");
		}

		if (oldVersion < 80) {
			database.execSQL("ALTER TABLE contact_setting ADD COLUMN is_not_global INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE contact_setting ADD COLUMN always_force_send_receipt_confirmation INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE someone_elses_contact_setting ADD COLUMN always_force_send_receipt_confirmation INTEGER NOT NULL DEFAULT 0");
		}

		if (oldVersion < 81) {
			database.execSQL("ALTER TABLE profile_picture ADD COLUMN liked INTEGER");
			database.execSQL("ALTER TABLE profile_picture ADD COLUMN like_count INTEGER");
			try {
				// Any exception from this drop is printed and ignored, so the upgrade goes on even
				// if chat_setting is absent. The table is not recreated here.
				database.execSQL("Drop TABLE chat_setting");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		if (oldVersion < 82) {
			database.execSQL("ALTER TABLE moment ADD COLUMN latitude REAL");
			database.execSQL("ALTER TABLE moment ADD COLUMN longitude REAL");
			database.execSQL("ALTER TABLE moment ADD COLUMN locality TEXT");
		}
		if (oldVersion < 83) {
			database.execSQL("ALTER TABLE user ADD COLUMN popup_date INTEGER");
		}
		if (oldVersion < 85) {
			database.execSQL("CREATE TABLE group_notification_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, notificationId INTEGER NOT NULL, notificationSiteId INTEGER NOT NULL, chatId INTEGER NOT NULL, chatSiteId INTEGER NOT NULL, type INTEGER NOT NULL, sound_name TEXT, sound_volume INTEGER, start_time INTEGER, end_time INTEGER, notification_enabled INTEGER)");
		}

		if (oldVersion < 86) {
			database.execSQL("CREATE TABLE file_information ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  file_store_id INTEGER NOT NULL, file_id INTEGER, file_site_id INTEGER,  owner_id INTEGER, owner_site_id INTEGER,  file_size INTEGER, file_name TEXT, file_path_on_device TEXT,  storage_type INTEGER NOT NULL DEFAULT 0, mime_type TEXT NOT NULL DEFAULT 'application/octet-stream',  chunks INTEGER, total_chunks INTEGER, chunk_size INTEGER, size INTEGER,  transfer_progress INTEGER DEFAULT 0, is_complete INTEGER DEFAULT 0);");
		}

		// The helper records newVersion only after this method returns without an exception.
		Log.d("DB", "database upgraded to version " + newVersion);
	}
}
