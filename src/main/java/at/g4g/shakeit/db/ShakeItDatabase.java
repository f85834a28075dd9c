package at.g4g.shakeit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;

public class ShakeItDatabase extends SQLiteOpenHelper {

    private final Context context;
    private BaseConfiguration preferences;

    private static ShakeItDatabase instance = null;

    /**
     * One helper per process, so every caller shares one connection and SQLite writes stay
     * serialized. The lock on the class keeps two threads that call this at the same time from
     * each building their own helper.
     */
    public static synchronized ShakeItDatabase getInstance(final Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so this long-lived
            // singleton never holds on to an Activity after it is destroyed.
            instance = new ShakeItDatabase(context.getApplicationContext());
        }
        return instance;
    }

    // create or open database
    private ShakeItDatabase(final Context context) {
        // Opening is lazy: the file is created or upgraded on the first getReadableDatabase or
        // getWritableDatabase call, not here. Any change to the schema below needs this version
        // raised, because onCreate runs only when no database file exists yet; installs that
        // already have the file go through the upgrade path instead. The null factory means plain
        // default cursors.
        super(context, "shakeit.db", null, 86);
        this.context = context;
        preferences = new AppConfiguration(context);
    }

    /**
     * Builds the full current schema in one pass. SQLiteOpenHelper runs this inside a transaction
     * and records the version only if it succeeds, so one failing statement rolls back every table
     * and the next open tries again from an empty file. Every table uses AUTOINCREMENT, so an _id
     * is never reused after its row is deleted.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // create database tables
        db.execSQL("CREATE TABLE chat ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL, "
                + "hidden INTEGER NOT NULL DEFAULT 0, "
                + "currentInputText TEXT,"
                + "last_message_id INTEGER,"
                + "startDateMessage INTEGER);");
        // Column order matters: this index helps lookups that filter on type first. A lookup on
        // userId and siteId alone cannot use it.
        db.execSQL("CREATE INDEX idx_chat ON chat ( type, userId, siteId );");

        db.execSQL("CREATE TABLE file_information ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + " file_store_id INTEGER NOT NULL, "
                + "file_id INTEGER, "
                + "file_site_id INTEGER, "
                + " owner_id INTEGER, "
                + "owner_site_id INTEGER, "
                + " file_size INTEGER, "
                + "file_name TEXT, "
                + "file_path_on_device TEXT, "
                + " storage_type INTEGER NOT NULL DEFAULT 0, "
                + "mime_type TEXT NOT NULL DEFAULT 'application/octet-stream', "
                + " chunks INTEGER, "
                + "total_chunks INTEGER, "
                + "chunk_size INTEGER, "
                + "size INTEGER, "
                + " transfer_progress INTEGER DEFAULT 0, "
                + "is_complete INTEGER DEFAULT 0);");

        // chat_id holds the local _id of a chat row. messageId and messageSiteId are nullable, so
        // a message can be stored before it has those values.
        db.execSQL("CREATE TABLE message ( " + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "messageId INTEGER, " + "messageSiteId INTEGER, "
                + "contentType INTEGER NOT NULL, " + "senderId INTEGER NOT NULL, "
                + "senderSiteId INTEGER NOT NULL, " + "timestamp INTEGER NOT NULL, "
                + "content TEXT NOT NULL, " + "chat_id INTEGER NOT NULL, " + "readDate INTEGER"
                + ");");
        // Speeds up loading a single chat's messages, the lookup that grows fastest with history.
        db.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
        db.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
        db.execSQL("CREATE INDEX idx_message_id ON message ( messageId, messageSiteId );");

        db.execSQL("CREATE TABLE message_attachment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL, " + "file_store_id INTEGER NOT NULL, "
                + "message_id INTEGER NOT NULL " + ");");

        db.execSQL("CREATE TABLE user_has_read_message_in_group_chat ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "timestamp INTEGER NOT NULL,"
                + "user_id INTEGER NOT NULL, " + "message_id INTEGER NOT NULL, "
                + "chat_id INTEGER NOT NULL" + ");");

        // The UNIQUE constraint allows at most one flags row per message_id. A second plain insert
        // for the same message fails with a constraint error unless the caller uses replace or
        // update.
        db.execSQL("CREATE TABLE message_flags ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "message_id INTEGER NOT NULL UNIQUE, " + "unread_flag INTEGER NOT NULL, "
                + "sendStatus INTEGER NOT NULL, "
                + "readConfirmationStatus INTEGER NOT NULL DEFAULT 0" + ")");

        db.execSQL("CREATE TABLE new_like ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "moment_id INTEGER NOT NULL, " + "site_id INTEGER NOT NULL" + ")");

        db.execSQL("CREATE TABLE new_comment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "moment_id INTEGER NOT NULL, " + "site_id INTEGER NOT NULL" + ")");

        db.execSQL("CREATE TABLE user ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "username TEXT NOT NULL, " + "status INTEGER NOT NULL, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "statusMessage TEXT NOT NULL, " + "avatarId INTEGER, "
                + "avatarSiteId INTEGER, " + "phoneNumber TEXT, " + "facebookId TEXT, "
                + "latitude REAL, " + "longitude REAL, " + "avatarFilename TEXT, "
                + "isOnline INTEGER NOT NULL DEFAULT 0, " + "lastOnline INTEGER, "
                + "isContact INTEGER NOT NULL DEFAULT 0,"
                + "friends_since_date INTEGER, "
                + "popup_date INTEGER"
                + ");");
        // Every index on a remote user pairs userId with siteId, so lookups need both values to
        // use it.
        db.execSQL("CREATE INDEX idx_user ON user ( userId, siteId );");

        db.execSQL("CREATE TABLE groups ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "groupId INTEGER NOT NULL, " + "groupSiteId INTEGER NOT NULL, "
                + "name TEXT NOT NULL, " + "description TEXT NOT NULL, " + "ownerId INTEGER NOT NULL, "
                + "ownerSiteId INTEGER NOT NULL, " + "avatarId INTEGER, "
                + "avatarSiteId INTEGER, " + "avatarFilename TEXT " + ");");
        // The table is named groups, not group, because GROUP is an SQL keyword and cannot be a
        // bare table name.
        db.execSQL("CREATE INDEX idx_group ON groups (groupId, groupSiteId);");
        db.execSQL("CREATE INDEX idx_group_owner ON groups (ownerId, ownerSiteId);");

        db.execSQL("CREATE TABLE group_member ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "group_id INTEGER NOT NULL, " + "memberId INTEGER NOT NULL, "
                + "memberSiteId INTEGER NOT NULL " + ")");
        db.execSQL("CREATE INDEX idx_group_member ON group_member (group_id)");

        db.execSQL("CREATE TABLE sent_phonenumber ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "phoneNumber TEXT NOT NULL " + ")");

        db.execSQL("CREATE TABLE profile_picture ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, " + "type INTEGER NOT NULL, "
                + "title TEXT, " + "description TEXT, " + "tags TEXT, " + "thumbnail TEXT, "
                + "liked INTEGER, " + "like_count INTEGER,"
                + "is_preview INTEGER NOT NULL DEFAULT 0, "
                + "timestamp INTEGER NOT NULL, " + "file_store_id INTEGER NOT NULL " + ")");
        // Serves lookups by user and picture type together. Leaving out userId and siteId prevents
        // its use.
        db.execSQL("CREATE INDEX idx_profile_picture ON profile_picture (userId, siteId, type)");

        db.execSQL("CREATE TABLE old_shakes ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "timestamp INTEGER NOT NULL DEFAULT 0, " + "latitude REAL, " + "longitude REAL, "
                + "distance INTEGER " + ");");

        db.execSQL("CREATE TABLE incoming_shakes ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, " + "message TEXT, "
                + "timestamp INTEGER NOT NULL " + ");");

        db.execSQL("CREATE TABLE look_around_results ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + " latitude REAL, " + "longitude REAL, " + "gender INTEGER " + ");");

        db.execSQL("CREATE TABLE contact_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "push_messaging INTEGER NOT NULL, " + "can_view_sexy INTEGER NOT NULL, "
                + "contact_locked INTEGER NOT NULL, " + "birthday_notifications INTEGER NOT NULL, "
                + "can_see_my_location INTEGER NOT NULL, "
                + "always_force_send_read_confirmation INTEGER NOT NULL, "
                + "always_force_send_receipt_confirmation INTEGER NOT NULL,"
                + "is_not_global INTEGER NOT NULL DEFAULT 0"
                + ")");
        // Same key pair as the table below. The two tables share most setting columns, but only
        // this one has is_not_global.
        db.execSQL("CREATE INDEX idx_contact_setting ON contact_setting (userId, siteId)");

        db.execSQL("CREATE TABLE someone_elses_contact_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "push_messaging INTEGER NOT NULL, " + "can_view_sexy INTEGER NOT NULL, "
                + "contact_locked INTEGER NOT NULL, " + "birthday_notifications INTEGER NOT NULL, "
                + "can_see_my_location INTEGER NOT NULL,"
                + "always_force_send_read_confirmation INTEGER NOT NULL, "
                + "always_force_send_receipt_confirmation INTEGER NOT NULL" + ")");
        db.execSQL("CREATE INDEX idx_someone_elses_contact_setting ON someone_elses_contact_setting (userId, siteId)");

        db.execSQL("CREATE TABLE notification_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "type INTEGER NOT NULL, "
                + "sound_name TEXT, " + "sound_volume INTEGER, "
                + "limit_by_time INTEGER NOT NULL DEFAULT 0, " + "start_time INTEGER, "
                + "end_time INTEGER" + ")");

        db.execSQL("CREATE TABLE look_around_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "distance INTEGER NOT NULL, "
                + "gender INTEGER, " + "minimum_age INTEGER, " + "maximum_age INTEGER, "
                + "location TEXT, " + "interests BLOB, " + "hide_friends INTEGER" + ")");

        db.execSQL("CREATE TABLE contact_notification_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "type INTEGER NOT NULL, "
                + "sound_name TEXT, " + "sound_volume INTEGER, " + "start_time INTEGER, "
                + "end_time INTEGER, " + "notificationId INTEGER NOT NULL, "
                + "notificationSiteId INTEGER NOT NULL, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL)");

        db.execSQL("CREATE TABLE group_notification_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "notificationId INTEGER NOT NULL, "
                + "notificationSiteId INTEGER NOT NULL, "
                + "chatId INTEGER NOT NULL, " + "chatSiteId INTEGER NOT NULL, " + "type INTEGER NOT NULL, "
                + "sound_name TEXT, " + "sound_volume INTEGER, " + "start_time INTEGER, "
                + "end_time INTEGER, " + "notification_enabled INTEGER" + ")");

        db.execSQL("CREATE TABLE shake_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "gender INTEGER, "
                + "minimum_age INTEGER, " + "maximum_age INTEGER, " + "location TEXT, "
                + "interests BLOB" + ")");

        db.execSQL("CREATE TABLE moment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "momentId INTEGER NOT NULL, "
                + "momentSiteId INTEGER NOT NULL, "
                + "userId INTEGER, " + "siteId INTEGER, " + "content TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL, " + "likes INTEGER NOT NULL DEFAULT 0, "
                + "authorId INTEGER NOT NULL, "
                + "authorSiteId INTEGER NOT NULL, "
                + "canComment INTEGER NOT NULL, "
                + "liked INTEGER NOT NULL DEFAULT 0, " + "public INTEGER NOT NULL DEFAULT 0,"
                + "latitude REAL, "
                + "longitude REAL,"
                + "locality TEXT)");
        db.execSQL("CREATE INDEX idx_moment_user ON moment (userId, siteId)");
        db.execSQL("CREATE INDEX idx_moment_mmt ON moment (momentId, momentSiteId)");

        db.execSQL("CREATE TABLE moment_attachment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "file_store_id INTEGER NOT NULL, " + "moment_id INTEGER NOT NULL " + ");");

        db.execSQL("CREATE TABLE moment_comment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "userId INTEGER, "
                + "siteId INTEGER, " + "commentId INTEGER NOT NULL, "
                + "commentSiteId INTEGER NOT NULL, " + "content TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL, " + "moment_id INTEGER NOT NULL" + ")");

        db.execSQL("CREATE TABLE exchanged_media ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "contentType INTEGER NOT NULL, " + "fileId INTEGER NOT NULL, "
                + "fileSiteId INTEGER NOT NULL" + ")");
        db.execSQL("CREATE INDEX idx_exchanged_media ON exchanged_media (userId, siteId)");

        db.execSQL("CREATE TABLE sent_sexy_request ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL" + ")");
        db.execSQL("CREATE INDEX idx_sent_sexy_request ON sent_sexy_request (userId, siteId)");

        db.execSQL("CREATE TABLE incoming_sexy_requests ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "timestamp INTEGER NOT NULL DEFAULT 0" + ")");
        db.execSQL("CREATE INDEX idx_incoming_sexy_requests ON incoming_sexy_requests (userId, siteId)");

        db.execSQL("CREATE TABLE file_store ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "fileId INTEGER, "
                + "fileSiteId INTEGER, " + "fileSize INTEGER NOT NULL, "
                + "transfer_progress INTEGER NOT NULL DEFAULT 0, "
                + "storageType INTEGER NOT NULL, " + "filename TEXT, "
                + "localComplete INTEGER NOT NULL, "
                + "mimeType TEXT NOT NULL DEFAULT 'application/octet-stream'" + ")");
        // SQLite treats NULLs as distinct in a unique index, so any number of rows may have NULL
        // fileId or fileSiteId. Only two rows with the same non-null pair conflict.
        db.execSQL("CREATE UNIQUE INDEX idx_file_store_unique ON file_store (fileId, fileSiteId);");

        // userID and siteID are spelled with capital D here, unlike the other tables. SQLite
        // column names ignore case, so queries written either way still match.
        db.execSQL("CREATE TABLE profile ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userID INTEGER NOT NULL, "
                + "siteID INTEGER NOT NULL, "
                + "user_name TEXT,"
                + "first_name TEXT, "
                + "last_name TEXT, "
                + "age INTEGER, "
                + "gender INTEGER, "
                + "gender_comment TEXT, "
                + "lives_at TEXT, "
                + "distance REAL, "
                + "birth_date INTEGER, "
                + "sexual_orientation INTEGER, "
                + "sexual_orientation_comment TEXT, "
                + "height INTEGER, "
                + "weight INTEGER, "
                + "hair_color INTEGER, "
                + "hair_color_comment TEXT, "
                + "stature INTEGER, "
                + "stature_comment TEXT, "
                + "hair_length INTEGER, "
                + "hair_length_comment TEXT, "
                + "eye_color INTEGER, "
                + "eye_color_comment TEXT, "
                + "jewelry BLOB, "
                + "jewelry_comment TEXT, "
                + "smoker INTEGER, "
                + "origin TEXT, "
                + "origin_comment TEXT, "
                + "children INTEGER, "
                + "children_comment TEXT, "
                + "religion INTEGER, "
                + "religion_comment TEXT, "
                + "living_situation TEXT, "
                + "education INTEGER, "
                + "education_comment TEXT, "
                + "job TEXT, "
                + "income REAL, "
                + "relationship INTEGER, "
                + "relationship_comment TEXT, "
                + "interested_in BLOB, "
                + "interested_in_comment TEXT, "
                + "looking_for BLOB, "
                + "looking_for_comment TEXT, "
                + "description TEXT"
                + ")");

        db.execSQL("CREATE TABLE phone_contact ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "display_name TEXT NOT NULL, " + "lookup_key TEXT NOT NULL, "
                + "avatarFilename TEXT" + ")");

        db.execSQL("CREATE TABLE phone_contact_email ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "emailAddress TEXT NOT NULL, " + "phone_contact_id INTEGER NOT NULL "
                + ")");

        db.execSQL("CREATE TABLE phone_contact_number ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "phoneNumber TEXT NOT NULL, " + "phone_contact_id INTEGER NOT NULL "
                + ")");

        db.execSQL("CREATE TABLE visitor ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL, " + "last_visited INTEGER NOT NULL " + ")");
        // At most one visitor row per user, so a repeat visit must update last_visited or use
        // replace. A plain insert is rejected.
        db.execSQL("CREATE UNIQUE INDEX idx_visitor_user ON visitor (userId, siteId)");

        db.execSQL("CREATE TABLE look_around_requests ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, " + "message TEXT, "
                + "timestamp INTEGER NOT NULL DEFAULT 0" + ")");

        db.execSQL("CREATE TABLE profile_entry_public ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "profileId INTEGER NOT NULL, " + "isPublic INTEGER DEFAULT 0 " + ");");

        db.execSQL("CREATE TABLE deleted_group ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "chat_id INTEGER NOT NULL"
                + ")");

        db.execSQL("CREATE TABLE blocked_user ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL"
                + ")");

        db.execSQL("CREATE TABLE hide_chat_message_up_to ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL, "
                + "messageCount INTEGER NOT NULL"
                + ")");


        Log.d("DB", "database created");
    }

    /**
     * The superclass throws an SQLiteException when the stored version is higher than the one set
     * in the constructor, so opening with an older build fails instead of using an unknown schema.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db,
                            final int oldVersion,
                            final int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

}
