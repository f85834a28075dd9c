/*
 * Holds the app's local SQLite store behind one process-wide helper. getInstance hands it out,
 * onCreate builds the full schema for a new file, and onUpgrade brings an older file forward one
 * schema level at a time. The remaining methods either return raw cursors for list screens or
 * build model objects such as Chat, User, Message, Moment and StoredFile, and they persist server
 * data back into the tables. Writes that touch several rows run inside SQLite transactions. After
 * a successful write, many of them post a StringArrayHolder naming the changed tables on the
 * default EventBus so that observers can requery. Times are stored as whole seconds and message,
 * moment and comment text as Base64, so readers multiply by 1000 and decode. Chat, request and
 * visitor badge counts are kept in the shared AppConfiguration preferences and are adjusted
 * alongside the related writes.
 */
package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.media.RingtoneManager;
import android.util.Base64;
import android.util.Log;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.interfaces.classes.IAttachment;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.FileWithInformation;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.IncomingRequest;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.model.PhoneContact;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper, so the schema hooks below do not run at construction. They run lazily
 * on the first getReadableDatabase or getWritableDatabase call, which opens the file and compares
 * its stored schema level with the one passed to super. The constructor is private, so code
 * outside this class reaches the helper through getInstance.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {

    /**
     * Application context kept for the helper's whole lifetime. It is used for badge updates, the
     * Geocoder in saveMoments, file paths of stored files and building FileWithInformation
     * objects.
     */
    private final Context context;
    /**
     * Preference store consulted by many methods: the show_hidden_chats flag, badge counters,
     * requests_last_viewed and visitors_last_viewed, the login pair and the chat display options.
     * It is assigned once, in the constructor.
     */
    private BaseConfiguration preferences;

    /**
     * Lazily created singleton. It is written only inside the synchronized getInstance, so two
     * threads asking at the same time still end up sharing one helper and one connection pool.
     */
    private static ShakeItDatabase instance = null;

    /**
     * Wraps the application context rather than the caller's context, so a passed-in Activity is
     * not kept alive by the static field. After the first call the context argument is ignored.
     */
    public static synchronized ShakeItDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new ShakeItDatabase(context.getApplicationContext());
        }
        return instance;
    }

    // create or open database
    private ShakeItDatabase(final Context context) {
        // Opens shakeit.db with the default cursor factory at schema level 86. SQLiteOpenHelper
        // compares this number with the level stored in the file to decide between onCreate,
        // onUpgrade and onDowngrade. Raising it needs a matching oldVersion < N block in onUpgrade
        // and the same change in onCreate, so that fresh installs and upgraded installs end up
        // with equal schemas.
        super(context, "shakeit.db", null, 86);
        this.context = context;
        // Preferences are created eagerly so that methods can read badge counts and flags without
        // a null check.
        preferences = new AppConfiguration(context);
    }

    /**
     * Builds the complete current schema for a brand-new file. SQLiteOpenHelper runs this inside a
     * transaction, so a failing statement leaves no half-built schema and the stored level stays
     * unset. A table or column added here must also be added by an upgrade step, otherwise
     * databases that were upgraded lack it.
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
        // Composite index that matches the type/userId/siteId lookups in findChatByTypeAndUser,
        // queryChatId, saveChats and deleteChat.
        db.execSQL("CREATE INDEX idx_chat ON chat ( type, userId, siteId );");

        // Per-file metadata keyed by file_store_id; saveFileInformation and getFileInformationId
        // use that key. The chunk columns, owner columns and file_path_on_device are nullable
        // because saveFileInformation writes them only when they carry a positive or non-null
        // value.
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

        // A message references its chat through chat_id, which holds the local chat _id and not a
        // remote id. It also carries the remote messageId/messageSiteId pair, nullable in the
        // schema. content is Base64 text and timestamp is in seconds. Read and send state live in
        // message_flags, not here.
        db.execSQL("CREATE TABLE message ( " + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "messageId INTEGER, " + "messageSiteId INTEGER, "
                + "contentType INTEGER NOT NULL, " + "senderId INTEGER NOT NULL, "
                + "senderSiteId INTEGER NOT NULL, " + "timestamp INTEGER NOT NULL, "
                + "content TEXT NOT NULL, " + "chat_id INTEGER NOT NULL, " + "readDate INTEGER"
                + ");");
        // Serves chat-scoped queries such as getChatMessages, countMessages, getLatestChatMessages
        // and the unread subquery in getVisibleChats.
        db.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
        // Supports the joins from message to user on the sender pair and the NOT(sender) filters
        // in the date queries.
        db.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
        // Used by saveMessages and getMessageByIds to find an existing row by its remote id pair.
        db.execSQL("CREATE INDEX idx_message_id ON message ( messageId, messageSiteId );");

        // Links a message row to a file_store row. getAttachment reads the first link per
        // message_id, and upsertAttachment matches an existing link on type plus message_id.
        db.execSQL("CREATE TABLE message_attachment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL, " + "file_store_id INTEGER NOT NULL, "
                + "message_id INTEGER NOT NULL " + ");");

        // Holds one row per reader and group message. user_id holds the user table's local _id, as
        // the join in getMessageReaders shows. markGroupMessagesRead and addReadReceipt insert
        // these rows, and the all-read checks count them.
        db.execSQL("CREATE TABLE user_has_read_message_in_group_chat ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "timestamp INTEGER NOT NULL,"
                + "user_id INTEGER NOT NULL, " + "message_id INTEGER NOT NULL, "
                + "chat_id INTEGER NOT NULL" + ");");

        // Per-message status is kept apart from message. The UNIQUE message_id allows at most one
        // flag row per message, so a second insert for the same message fails; saveMessageFlags
        // therefore looks up the existing row before writing.
        db.execSQL("CREATE TABLE message_flags ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "message_id INTEGER NOT NULL UNIQUE, " + "unread_flag INTEGER NOT NULL, "
                + "sendStatus INTEGER NOT NULL, "
                + "readConfirmationStatus INTEGER NOT NULL DEFAULT 0" + ")");

        // Marker rows for pending likes, keyed by the remote moment id and site.
        // getAuthorMomentFeed filters moments on these markers, and clearNewLikesAndComments
        // empties the table.
        db.execSQL("CREATE TABLE new_like ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "moment_id INTEGER NOT NULL, " + "site_id INTEGER NOT NULL" + ")");

        // Same shape as new_like. getPendingMomentKeys combines the two tables with a UNION.
        db.execSQL("CREATE TABLE new_comment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "moment_id INTEGER NOT NULL, " + "site_id INTEGER NOT NULL" + ")");

        // Cached user records keyed by the remote userId/siteId pair, with _id as the local key
        // that other tables such as user_has_read_message_in_group_chat reference. lastOnline,
        // friends_since_date and popup_date hold numbers written by the setters below, and
        // isContact is 0/1.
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
        // Backs the frequent userId/siteId joins from message, chat, moment, visitor and request
        // tables into user.
        db.execSQL("CREATE INDEX idx_user ON user ( userId, siteId );");

        // The table is named groups because GROUP is an SQL keyword. groupId/groupSiteId is the
        // remote key. A chat row of type 1 points here through its userId/siteId columns, as the
        // joins in getVisibleChats show.
        db.execSQL("CREATE TABLE groups ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "groupId INTEGER NOT NULL, " + "groupSiteId INTEGER NOT NULL, "
                + "name TEXT NOT NULL, " + "description TEXT NOT NULL, " + "ownerId INTEGER NOT NULL, "
                + "ownerSiteId INTEGER NOT NULL, " + "avatarId INTEGER, "
                + "avatarSiteId INTEGER, " + "avatarFilename TEXT " + ");");
        db.execSQL("CREATE INDEX idx_group ON groups (groupId, groupSiteId);");
        // Lookups of groups by their owner's remote pair.
        db.execSQL("CREATE INDEX idx_group_owner ON groups (ownerId, ownerSiteId);");

        // group_id references groups._id locally, while memberId/memberSiteId are remote user
        // keys. saveGroup, addGroupMember and getGroupMembers all use the columns this way.
        db.execSQL("CREATE TABLE group_member ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "group_id INTEGER NOT NULL, " + "memberId INTEGER NOT NULL, "
                + "memberSiteId INTEGER NOT NULL " + ")");
        db.execSQL("CREATE INDEX idx_group_member ON group_member (group_id)");

        db.execSQL("CREATE TABLE sent_phonenumber ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "phoneNumber TEXT NOT NULL " + ")");

        // Picture metadata per owner and type. The image itself is reached through file_store_id.
        // thumbnail holds a Base64 preview, and getProfilePictures(User, Integer) requires it to
        // be non-null. liked and like_count are changed by the like methods near the end of the
        // class.
        db.execSQL("CREATE TABLE profile_picture ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, " + "type INTEGER NOT NULL, "
                + "title TEXT, " + "description TEXT, " + "tags TEXT, " + "thumbnail TEXT, "
                + "liked INTEGER, " + "like_count INTEGER,"
                + "is_preview INTEGER NOT NULL DEFAULT 0, "
                + "timestamp INTEGER NOT NULL, " + "file_store_id INTEGER NOT NULL " + ")");
        // Matches the userId/siteId/type filter that the picture queries use.
        db.execSQL("CREATE INDEX idx_profile_picture ON profile_picture (userId, siteId, type)");

        // Snapshot of earlier shake matches, rewritten wholesale by replaceOldShakes and added to
        // by insertOldShake. timestamp is in seconds and defaults to 0.
        db.execSQL("CREATE TABLE old_shakes ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "timestamp INTEGER NOT NULL DEFAULT 0, " + "latitude REAL, " + "longitude REAL, "
                + "distance INTEGER " + ");");

        // Incoming shake requests, replaced wholesale by replaceIncomingShakes or
        // replaceIncomingShakeKeys. The second of these leaves message null.
        db.execSQL("CREATE TABLE incoming_shakes ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, " + "message TEXT, "
                + "timestamp INTEGER NOT NULL " + ");");

        // Look-around search results. gender receives the result's rank value in
        // replaceLookAroundResults.
        db.execSQL("CREATE TABLE look_around_results ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + " latitude REAL, " + "longitude REAL, " + "gender INTEGER " + ");");

        // Per-contact settings, one row per remote pair; saveContactSettings deletes and reinserts
        // that row. is_not_global exists only in this table, so reads of
        // someone_elses_contact_setting skip that column.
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
        db.execSQL("CREATE INDEX idx_contact_setting ON contact_setting (userId, siteId)");

        // Same flags as contact_setting without is_not_global. getContactSettings and
        // saveContactSettings pick between the two tables by name.
        db.execSQL("CREATE TABLE someone_elses_contact_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "push_messaging INTEGER NOT NULL, " + "can_view_sexy INTEGER NOT NULL, "
                + "contact_locked INTEGER NOT NULL, " + "birthday_notifications INTEGER NOT NULL, "
                + "can_see_my_location INTEGER NOT NULL,"
                + "always_force_send_read_confirmation INTEGER NOT NULL, "
                + "always_force_send_receipt_confirmation INTEGER NOT NULL" + ")");
        db.execSQL("CREATE INDEX idx_someone_elses_contact_setting ON someone_elses_contact_setting (userId, siteId)");

        // Single-row table: saveNotificationSettings deletes every row and inserts one, and
        // getNotificationSettings reads the first row.
        db.execSQL("CREATE TABLE notification_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "type INTEGER NOT NULL, "
                + "sound_name TEXT, " + "sound_volume INTEGER, "
                + "limit_by_time INTEGER NOT NULL DEFAULT 0, " + "start_time INTEGER, "
                + "end_time INTEGER" + ")");

        // Also single-row. distance values were scaled by 1000 by upgrade step 35, and interests
        // is a BLOB passed through as bytes.
        db.execSQL("CREATE TABLE look_around_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "distance INTEGER NOT NULL, "
                + "gender INTEGER, " + "minimum_age INTEGER, " + "maximum_age INTEGER, "
                + "location TEXT, " + "interests BLOB, " + "hide_friends INTEGER" + ")");

        // Per-contact notification rules. saveContactNotificationSettings replaces all rows of one
        // userId/siteId pair.
        db.execSQL("CREATE TABLE contact_notification_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "type INTEGER NOT NULL, "
                + "sound_name TEXT, " + "sound_volume INTEGER, " + "start_time INTEGER, "
                + "end_time INTEGER, " + "notificationId INTEGER NOT NULL, "
                + "notificationSiteId INTEGER NOT NULL, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL)");

        // Per-chat notification rules. chatId/chatSiteId are the chat's remote pair, and
        // notification_enabled is read back with a null treated as false.
        db.execSQL("CREATE TABLE group_notification_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "notificationId INTEGER NOT NULL, "
                + "notificationSiteId INTEGER NOT NULL, "
                + "chatId INTEGER NOT NULL, " + "chatSiteId INTEGER NOT NULL, " + "type INTEGER NOT NULL, "
                + "sound_name TEXT, " + "sound_volume INTEGER, " + "start_time INTEGER, "
                + "end_time INTEGER, " + "notification_enabled INTEGER" + ")");

        // Single-row shake filter, written by saveShakeSettings and read by getShakeSettings.
        db.execSQL("CREATE TABLE shake_setting ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "gender INTEGER, "
                + "minimum_age INTEGER, " + "maximum_age INTEGER, " + "location TEXT, "
                + "interests BLOB" + ")");

        // momentId/momentSiteId is the remote key. authorId/authorSiteId identify the writer, and
        // userId/siteId are the filter used by getUserMomentFeed and getMomentUserIds. public,
        // liked and canComment are 0/1, and content holds Base64 of UTF-8 text.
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
        // Used by saveMoments to find a stored moment by its remote pair when the Moment has no
        // _id.
        db.execSQL("CREATE INDEX idx_moment_mmt ON moment (momentId, momentSiteId)");

        // Links a moment to a file_store row. GROUP_CONCAT in the feed queries turns several links
        // into one comma-joined filename list.
        db.execSQL("CREATE TABLE moment_attachment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "file_store_id INTEGER NOT NULL, " + "moment_id INTEGER NOT NULL " + ");");

        // commentId/commentSiteId is the lookup key used by saveMomentComments. moment_id
        // references moment._id locally.
        db.execSQL("CREATE TABLE moment_comment ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "userId INTEGER, "
                + "siteId INTEGER, " + "commentId INTEGER NOT NULL, "
                + "commentSiteId INTEGER NOT NULL, " + "content TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL, " + "moment_id INTEGER NOT NULL" + ")");

        // Remote file keys exchanged with a user. getExchangedMedia joins them to file_store on
        // the remote fileId/fileSiteId pair, not on _id.
        db.execSQL("CREATE TABLE exchanged_media ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "contentType INTEGER NOT NULL, " + "fileId INTEGER NOT NULL, "
                + "fileSiteId INTEGER NOT NULL" + ")");
        db.execSQL("CREATE INDEX idx_exchanged_media ON exchanged_media (userId, siteId)");

        // Users a sexy request was sent to; hasSentSexyRequest and getContactsWithSexyRequest read
        // it.
        db.execSQL("CREATE TABLE sent_sexy_request ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL" + ")");
        db.execSQL("CREATE INDEX idx_sent_sexy_request ON sent_sexy_request (userId, siteId)");

        // Incoming sexy requests with a timestamp in seconds. countNewRequests compares that
        // timestamp with the last-viewed value.
        db.execSQL("CREATE TABLE incoming_sexy_requests ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, "
                + "timestamp INTEGER NOT NULL DEFAULT 0" + ")");
        db.execSQL("CREATE INDEX idx_incoming_sexy_requests ON incoming_sexy_requests (userId, siteId)");

        // Local file registry. fileId/fileSiteId are nullable, so a file can be stored before the
        // server assigns ids. The unique index below still permits several such rows, because
        // SQLite treats NULL values as distinct in a UNIQUE index.
        db.execSQL("CREATE TABLE file_store ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "fileId INTEGER, "
                + "fileSiteId INTEGER, " + "fileSize INTEGER NOT NULL, "
                + "transfer_progress INTEGER NOT NULL DEFAULT 0, "
                + "storageType INTEGER NOT NULL, " + "filename TEXT, "
                + "localComplete INTEGER NOT NULL, "
                + "mimeType TEXT NOT NULL DEFAULT 'application/octet-stream'" + ")");
        // Makes the remote pair the lookup key for getFileStoreId and getFileByFileId. Inserting a
        // second row with the same non-null pair fails, and saveFileStores then reports false for
        // the whole batch.
        db.execSQL("CREATE UNIQUE INDEX idx_file_store_unique ON file_store (fileId, fileSiteId);");

        // One flat profile per user, keyed by userID/siteID. replaceProfile deletes and reinserts
        // it. birth_date is in seconds, and jewelry, interested_in and looking_for are BLOBs
        // passed through as bytes.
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

        // Mirror of address-book entries. The contact searches GROUP BY lookup_key, so one
        // address-book entry yields one row even when it has several numbers.
        db.execSQL("CREATE TABLE phone_contact ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "display_name TEXT NOT NULL, " + "lookup_key TEXT NOT NULL, "
                + "avatarFilename TEXT" + ")");

        // Email addresses of an address-book entry, keyed by the local phone_contact _id.
        db.execSQL("CREATE TABLE phone_contact_email ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "emailAddress TEXT NOT NULL, " + "phone_contact_id INTEGER NOT NULL "
                + ")");

        // Numbers of an address-book entry. The contact searches join them to user.phoneNumber by
        // exact text equality.
        db.execSQL("CREATE TABLE phone_contact_number ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "phoneNumber TEXT NOT NULL, " + "phone_contact_id INTEGER NOT NULL "
                + ")");

        // One row per visitor with last_visited in seconds. The unique index below makes
        // saveVisitor's look-up-then-update path necessary, because a second plain insert for the
        // same pair would fail.
        db.execSQL("CREATE TABLE visitor ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL, " + "last_visited INTEGER NOT NULL " + ")");
        db.execSQL("CREATE UNIQUE INDEX idx_visitor_user ON visitor (userId, siteId)");

        // Look-around requests with an optional message and a timestamp in seconds.
        // getRequestUsers merges them with incoming_shakes.
        db.execSQL("CREATE TABLE look_around_requests ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, " + "siteId INTEGER NOT NULL, " + "message TEXT, "
                + "timestamp INTEGER NOT NULL DEFAULT 0" + ")");

        // Visibility flags for profile entries, stored one row per entry in insertion order.
        // getProfile reads them back in row order without filtering on profileId.
        db.execSQL("CREATE TABLE profile_entry_public ( "
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "profileId INTEGER NOT NULL, " + "isPublic INTEGER DEFAULT 0 " + ");");

        // Marks group chats whose group was deleted. deleteGroupHistory2 returns early without
        // purging messages unless a row for the chat exists here.
        db.execSQL("CREATE TABLE deleted_group ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "chat_id INTEGER NOT NULL"
                + ")");

        // Blocked users by remote pair, replaced wholesale by saveBlockedUsers.
        db.execSQL("CREATE TABLE blocked_user ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL"
                + ")");

        // Per-user message count used as an OFFSET by getChatMessages, so the first messageCount
        // messages of the matching chat, oldest first, are skipped when the chat is read.
        db.execSQL("CREATE TABLE hide_chat_message_up_to ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "userId INTEGER NOT NULL, "
                + "siteId INTEGER NOT NULL, "
                + "messageCount INTEGER NOT NULL"
                + ")");


        Log.d("DB", "database created");
    }

    /**
     * Defers to SQLiteOpenHelper, whose default implementation throws. A file whose stored schema
     * level is higher than 86 is therefore refused instead of being opened with an unknown layout.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db,
                            final int oldVersion,
                            final int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }


    /*
     * SQLiteOpenHelper for the app's database. onUpgrade migrates an existing database one schema
     * version at a time.
     */
	// Applies each schema change in turn, from the old version up to the new one.
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// SQLiteOpenHelper runs this whole method inside one transaction. If any statement below
		// throws, every step rolls back and the stored schema level stays at oldVersion.
		Log.w("DB", "Upgrading database from version " + oldVersion + " to "
				+ newVersion);

		// The steps are cumulative ifs, not else-ifs, so a database at level 10 runs each block
		// whose bound is above 10, in order. A file at level 85 runs only the final block. A new
		// step needs a bound one higher than the last and the same change in onCreate.
		if (oldVersion < 1) {
			database.execSQL("ALTER TABLE user ADD COLUMN avatarFilename TEXT;");
		}

		if (oldVersion < 2) {
			database.execSQL("ALTER TABLE groups ADD COLUMN avatarId INTEGER;");
			database.execSQL("ALTER TABLE groups ADD COLUMN avatarSiteId INTEGER;");
			database.execSQL("ALTER TABLE groups ADD COLUMN avatarFilename TEXT;");
		}

		// Creates old_shakes with only its key columns. Step 54 later adds timestamp, latitude,
		// longitude and distance, which gives the shape onCreate builds.
		if (oldVersion < 3) {
			database.execSQL("CREATE TABLE old_shakes ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL );");
		}

		if (oldVersion < 4) {
			database.execSQL("CREATE TABLE incoming_shakes ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, message TEXT,  timestamp INTEGER NOT NULL DEFAULT 0);");
		}

		// Creates look_around_results with key columns only; step 48 adds the coordinate and
		// gender columns.
		if (oldVersion < 5) {
			database.execSQL("CREATE TABLE look_around_results ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL );");
		}

		// This first profile_picture layout with pictureId and transfer_progress is replaced at
		// step 23, which drops the table along with its index.
		if (oldVersion < 6) {
			database.execSQL("CREATE TABLE profile_picture ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, type INTEGER NOT NULL, pictureId INTEGER NOT NULL, pictureSiteId INTEGER NOT NULL, title TEXT, description TEXT, tags TEXT, is_preview INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL, transfer_progress INTEGER NOT NULL )");
			database.execSQL("CREATE INDEX idx_profile_picture ON profile_picture (userId, siteId)");
		}

		// Creates contact_setting with the first five flags. Steps 79 and 80 add the read and
		// receipt confirmation columns and is_not_global.
		if (oldVersion < 7) {
			database.execSQL("CREATE TABLE contact_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, push_messaging INTEGER NOT NULL, can_view_sexy INTEGER NOT NULL, contact_locked INTEGER NOT NULL, birthday_notifications INTEGER NOT NULL, can_see_my_location INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_contact_setting ON contact_setting (userId, siteId)");
		}

		if (oldVersion < 8) {
			database.execSQL("CREATE TABLE notification_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, sound_name TEXT, sound_volume INTEGER, start_time INTEGER, end_time INTEGER)");
		}

		// The DEFAULT 0 lets NOT NULL be added to a table that may already have rows, because
		// SQLite requires a non-null default for such a column.
		if (oldVersion < 9) {
			database.execSQL("ALTER TABLE notification_setting ADD COLUMN limit_by_time INTEGER NOT NULL DEFAULT 0;");
		}

		// Creates the moment tables. moment_attachment still holds file columns directly here;
		// step 46 rebuilds it to reference file_store_id.
		if (oldVersion < 10) {
			database.execSQL("CREATE TABLE moment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, momentId INTEGER NOT NULL, momentSiteId INTEGER NOT NULL, userId INTEGER, siteId INTEGER, content TEXT NOT NULL, timestamp INTEGER NOT NULL, likes INTEGER NOT NULL DEFAULT 0, canComment INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_moment_user ON moment (userId, siteId)");
			database.execSQL("CREATE INDEX idx_moment_mmt ON moment (momentId, momentSiteId)");

			database.execSQL("CREATE TABLE moment_attachment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL, filename TEXT NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, moment_id INTEGER NOT NULL );");

			database.execSQL("CREATE TABLE moment_comment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER, siteId INTEGER, commentId INTEGER NOT NULL, commentSiteId INTEGER NOT NULL, content TEXT NOT NULL, timestamp INTEGER NOT NULL, moment_id INTEGER NOT NULL)");

		}

		// Existing moments get author 0/0 from the defaults, because SQLite can only add a NOT
		// NULL column that has a non-null default.
		if (oldVersion < 11) {
			database.execSQL("ALTER TABLE moment ADD COLUMN authorId INTEGER NOT NULL DEFAULT 0;");
			database.execSQL("ALTER TABLE moment ADD COLUMN authorSiteId INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 12) {
			database.execSQL("ALTER TABLE moment ADD COLUMN liked INTEGER NOT NULL DEFAULT 0;");
		}

		// chat_setting is created here, rebuilt at step 14, extended at step 15 and dropped at
		// step 81.
		if (oldVersion < 13) {
			database.execSQL("CREATE TABLE chat_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, bgImageId INTEGER, bgImageSiteId INTEGER, fgColor TEXT, bgColor TEXT, alwaysForceReceiptConfirmation INTEGER, alwaysSendReceiptConfirmation INTEGER );");

		}

		// Drops and recreates chat_setting with the same definition, so any stored rows are
		// discarded.
		if (oldVersion < 14) {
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

		// First file_store layout, with NOT NULL remote ids. Step 41 rebuilds the table to make
		// those ids nullable.
		if (oldVersion < 17) {
			database.execSQL("CREATE TABLE file_store ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, filename TEXT)");
		}

		// interests starts as TEXT here. Step 75 recreates the table with a BLOB column,
		// discarding the stored settings.
		if (oldVersion < 18) {
			database.execSQL("CREATE TABLE look_around_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, distance INTEGER NOT NULL, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests TEXT)");
		}

		if (oldVersion < 19) {
			database.execSQL("CREATE TABLE sent_sexy_request ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_sent_sexy_request ON sent_sexy_request (userId, siteId)");
		}

		// Rebuilds message_attachment to reference file_store_id instead of holding file details
		// itself.
		if (oldVersion < 20) {
			database.execSQL("DROP TABLE message_attachment;");
			database.execSQL("CREATE TABLE message_attachment ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, file_store_id INTEGER NOT NULL, message_id INTEGER NOT NULL );");
		}

		// Clears message and attachment rows while keeping both tables; step 22 repeats the same
		// clearing.
		if (oldVersion < 21) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
		}

		if (oldVersion < 22) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
		}

		if (oldVersion < 23) {
			database.execSQL("DROP TABLE profile_picture;");
			database.execSQL("CREATE TABLE profile_picture ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, type INTEGER NOT NULL, title TEXT, description TEXT, tags TEXT, is_preview INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL, file_store_id INTEGER NOT NULL )");
		}

		// Clears messages, attachments, stored files and pictures while keeping the tables.
		if (oldVersion < 24) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			database.delete("file_store", null, null);
			database.delete("profile_picture", null, null);
		}

		// Empties the tables and then rebuilds file_store with a storageType column. The delete
		// before DROP TABLE has no effect on the result, because dropping removes the rows too.
		if (oldVersion < 25) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			database.delete("file_store", null, null);
			database.delete("profile_picture", null, null);
			database.execSQL("DROP TABLE file_store;");
			database.execSQL("CREATE TABLE file_store ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER NOT NULL, fileSiteId INTEGER NOT NULL, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, storageType INTEGER NOT NULL, filename TEXT)");
		}

		// The bound is 27, so databases at level 25 or 26 both run this clearing; there is no
		// separate block for 26.
		if (oldVersion < 27) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			database.delete("file_store", null, null);
			database.delete("profile_picture", null, null);

		}

		// Unique index on the remote pair. Step 41 drops it together with the table and recreates
		// it.
		if (oldVersion < 28) {
			database.execSQL("CREATE UNIQUE INDEX idx_file_store_unique ON file_store (fileId, fileSiteId);");
		}

		if (oldVersion < 29) {
			database.execSQL("CREATE TABLE incoming_sexy_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
			database.execSQL("CREATE INDEX idx_incoming_sexy_requests ON incoming_sexy_requests (userId, siteId)");
		}

		if (oldVersion < 30) {
			database.execSQL("CREATE TABLE contact_notification_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, sound_name TEXT, sound_volume INTEGER, start_time INTEGER, end_time INTEGER, notificationId INTEGER NOT NULL, notificationSiteId INTEGER NOT NULL, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		// Rebuilds message with send and read state columns. Steps 32 and 34 rebuild it again, and
		// the final layout moves that state into message_flags.
		if (oldVersion < 31) {
			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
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
			database.execSQL("DROP TABLE message");
			database.execSQL("CREATE TABLE message ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, messageId INTEGER, messageSiteId INTEGER, contentType INTEGER NOT NULL, senderId INTEGER NOT NULL, senderSiteId INTEGER NOT NULL, timestamp INTEGER NOT NULL, content TEXT NOT NULL, sendStatus INTEGER NOT NULL, unread_flag INTEGER NOT NULL, chat_id INTEGER NOT NULL );");
			database.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
			database.execSQL("CREATE INDEX idx_message_chat_id_unread ON message ( chat_id, unread_flag );");
			database.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
			database.execSQL("CREATE INDEX idx_message_id ON message ( messageId, messageSiteId );");
		}

		if (oldVersion < 33) {
			database.execSQL("ALTER TABLE file_store ADD COLUMN localComplete INTEGER NOT NULL DEFAULT 0;");
			database.execSQL("UPDATE file_store SET localComplete = 1 WHERE transfer_progress = 100;");
		}

		// Creates message_flags and rebuilds message without its flag columns. Messages are
		// deleted rather than copied, so there are no flag values to move across.
		if (oldVersion < 34) {
			database.execSQL("CREATE TABLE message_flags ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, message_id INTEGER NOT NULL UNIQUE, unread_flag INTEGER NOT NULL, sendStatus INTEGER NOT NULL )");

			database.delete("message_attachment", null, null);
			database.delete("message", null, null);
			// MESSAGE in capitals names the same table, since SQLite table names are
			// case-insensitive. Dropping it also removes its indexes, which are recreated just
			// below.
			database.execSQL("DROP TABLE MESSAGE");
			database.execSQL("CREATE TABLE message ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, messageId INTEGER, messageSiteId INTEGER, contentType INTEGER NOT NULL, senderId INTEGER NOT NULL, senderSiteId INTEGER NOT NULL, timestamp INTEGER NOT NULL, content TEXT NOT NULL, chat_id INTEGER NOT NULL );");
			database.execSQL("CREATE INDEX idx_message_chat_id ON message ( chat_id );");
			database.execSQL("CREATE INDEX idx_message_sender ON message ( senderId, senderSiteId );");
			database.execSQL("CREATE INDEX idx_message_id ON message ( messageId, messageSiteId );");

		}

		// Scales every stored look-around distance by 1000, so a stored 5 becomes 5000.
		if (oldVersion < 35) {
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

		// SQLite cannot remove NOT NULL from an existing column, so the table is copied into a
		// temporary backup, dropped, recreated with nullable fileId and fileSiteId, and refilled.
		// rowid is set from _id in both copies, so file_store_id references held by other tables
		// keep pointing at the same rows.
		if (oldVersion < 41) {

			database.execSQL("CREATE TEMPORARY TABLE file_store_bak ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER, fileSiteId INTEGER, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, storageType INTEGER NOT NULL, filename TEXT, localComplete INTEGER NOT NULL)");
			database.execSQL("INSERT INTO file_store_bak (rowid, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete) SELECT _id, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete FROM file_store");

			database.execSQL("DROP TABLE file_store");

			database.execSQL("CREATE TABLE file_store ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fileId INTEGER, fileSiteId INTEGER, fileSize INTEGER NOT NULL, transfer_progress INTEGER NOT NULL DEFAULT 0, storageType INTEGER NOT NULL, filename TEXT, localComplete INTEGER NOT NULL)");
			database.execSQL("INSERT INTO file_store (rowid, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete) SELECT _id, _id, fileId, fileSiteId, fileSize, transfer_progress, storageType, filename, localComplete FROM file_store_bak");

			database.execSQL("DROP TABLE file_store_bak");

			// DROP TABLE removed the unique index together with the old table, so it is created
			// again on the rebuilt one.
			database.execSQL("CREATE UNIQUE INDEX idx_file_store_unique ON file_store (fileId, fileSiteId);");
		}

		if (oldVersion < 42) {
			database.execSQL("ALTER TABLE file_store ADD COLUMN mimeType TEXT NOT NULL DEFAULT 'application/octet-stream'");
		}

		if (oldVersion < 43) {
			database.execSQL("ALTER TABLE user ADD COLUMN isOnline INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE user ADD COLUMN lastOnline INTEGER");
		}

		// Adds the public flag and then empties all three moment tables, so moments are fetched
		// again with the new column filled. Step 45 empties them once more.
		if (oldVersion < 44) {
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

		// Rebuilds moment_attachment as a pure link table between moment and file_store.
		if (oldVersion < 46) {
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

		// shake_requests and sexy_requests exist only from step 50 or 51 until step 52, which
		// drops them.
		if (oldVersion < 50) {
			database.execSQL("CREATE TABLE shake_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
			database.execSQL("CREATE TABLE look_around_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		if (oldVersion < 51) {
			database.execSQL("CREATE TABLE sexy_requests ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL)");
		}

		if (oldVersion < 52) {
			database.execSQL("DROP TABLE shake_requests");
			database.execSQL("DROP TABLE sexy_requests");

			// look_around_requests gets its timestamp here, with DEFAULT 0, which satisfies the
			// NOT NULL rule for added columns.
			database.execSQL("ALTER TABLE look_around_requests ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
			try {
				// incoming_shakes tables created at step 4 already have this column.
				database.execSQL("ALTER TABLE incoming_shakes ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
			} catch (SQLException sqlex) {

			}
			// incoming_sexy_requests gets its timestamp here; earlier rows read 0.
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

		// There is no block for level 55, so databases at level 54 or 55 both start at this step.
		if (oldVersion < 56) {
			database.execSQL("CREATE TABLE profile_entry_public ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, profileId INTEGER NOT NULL, isPublic INTEGER DEFAULT 0 );");
		}

		// Recreates profile with nullable first and last names. Stored profiles are lost and are
		// refilled by replaceProfile.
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

		// Databases at levels 60 to 66 all enter here. A duplicate-column SQLException is
		// swallowed, so the step passes whether or not thumbnail already exists.
		if (oldVersion < 67) {
			try {
				database.execSQL("ALTER TABLE profile_picture ADD COLUMN thumbnail TEXT");
			} catch (SQLException sqlex) {

			}
		}

		if (oldVersion < 68) {
			database.execSQL("CREATE TABLE hide_chat_message_up_to (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, siteId INTEGER NOT NULL, messageCount INTEGER NOT NULL)");
		}

		// Creates the table for other users' settings with the same five flags as contact_setting.
		// Steps 79 and 80 add the confirmation columns.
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
			// Fills last_message_id for existing chats once the column exists. It is passed the
			// upgrade handle, because calling getReadableDatabase from inside onUpgrade throws
			// IllegalStateException for a recursive open.
			updateLastMessageIds(database);
		}
		if (oldVersion < 73) {
			database.execSQL("ALTER TABLE profile ADD COLUMN user_name TEXT");
		}
		if (oldVersion < 74) {
			database.execSQL("ALTER TABLE user ADD COLUMN friends_since_date INTEGER");
		}
		// Recreates both settings tables with BLOB interests. The saved look-around and shake
		// filters are discarded and fall back to the model defaults on the next read.
		if (oldVersion < 75) {
			database.execSQL("Drop TABLE look_around_setting");
			database.execSQL("CREATE TABLE look_around_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, distance INTEGER NOT NULL, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests BLOB, hide_friends INTEGER)");

			database.execSQL("Drop TABLE shake_setting");
			database.execSQL("CREATE TABLE shake_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, gender INTEGER, minimum_age INTEGER, maximum_age INTEGER, location TEXT, interests BLOB)");
		}

		// Creates the group read-receipt table used by markGroupMessagesRead and the all-read
		// checks.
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

		// Both contact settings tables gain the read-confirmation flag, with DEFAULT 0 for
		// existing rows.
		if (oldVersion < 79) {
			database.execSQL("ALTER TABLE contact_setting ADD COLUMN always_force_send_read_confirmation INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE someone_elses_contact_setting ADD COLUMN always_force_send_read_confirmation INTEGER NOT NULL DEFAULT 0");
		}

		if (oldVersion < 80) {
			database.execSQL("ALTER TABLE contact_setting ADD COLUMN is_not_global INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE contact_setting ADD COLUMN always_force_send_receipt_confirmation INTEGER NOT NULL DEFAULT 0");
			database.execSQL("ALTER TABLE someone_elses_contact_setting ADD COLUMN always_force_send_receipt_confirmation INTEGER NOT NULL DEFAULT 0");
		}

		// The table drop is wrapped in a try, so this step also passes where chat_setting is
		// absent. getChatSettings reads chat display options from preferences.
		if (oldVersion < 81) {
			database.execSQL("ALTER TABLE profile_picture ADD COLUMN liked INTEGER");
			database.execSQL("ALTER TABLE profile_picture ADD COLUMN like_count INTEGER");
			try {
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
		// Adds popup_date, which getPopupDate and setPopupDate read and write.
		if (oldVersion < 83) {
			database.execSQL("ALTER TABLE user ADD COLUMN popup_date INTEGER");
		}
		// There is no block for level 84, so databases at level 83 or 84 both create the group
		// notification table here.
		if (oldVersion < 85) {
			database.execSQL("CREATE TABLE group_notification_setting ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, notificationId INTEGER NOT NULL, notificationSiteId INTEGER NOT NULL, chatId INTEGER NOT NULL, chatSiteId INTEGER NOT NULL, type INTEGER NOT NULL, sound_name TEXT, sound_volume INTEGER, start_time INTEGER, end_time INTEGER, notification_enabled INTEGER)");
		}

		// Final step up to level 86. A new step goes after this one with bound 87, together with
		// raising the number passed to super.
		if (oldVersion < 86) {
			database.execSQL("CREATE TABLE file_information ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  file_store_id INTEGER NOT NULL, file_id INTEGER, file_site_id INTEGER,  owner_id INTEGER, owner_site_id INTEGER,  file_size INTEGER, file_name TEXT, file_path_on_device TEXT,  storage_type INTEGER NOT NULL DEFAULT 0, mime_type TEXT NOT NULL DEFAULT 'application/octet-stream',  chunks INTEGER, total_chunks INTEGER, chunk_size INTEGER, size INTEGER,  transfer_progress INTEGER DEFAULT 0, is_complete INTEGER DEFAULT 0);");
		}

		Log.d("DB", "database upgraded to version " + newVersion);
	}

    /**
     * @return Chats that are not hidden (all chats if hidden chats are shown). The result set
     * contains the following columns:
     * - _id: primary key for chat table
     * - chatType: 0=one-to-one chat, 1=group
     * - userId: userId of reference user
     * - siteId: siteId of reference user/group
     * - label: either username of reference user or group name depending on chat type
     * - hidden: hidden flag
     * - last_message_id: id of last message of the chat in the database
     * - contentType: type of last message
     * - content: message text of last message of the chat in the database
     * - senderId: sender of last message
     * - timestamp: timestamp of last message of this chat in the model
     * - unread_count: Number of unread messages in the chat
     * - author: username of the sender of the last message
     * - avatarFilename: avatar of reference user or group
     * - unread_flag, sendStatus: flags of last message of the chat in the database
     */
    public Cursor getVisibleChats() {
        // Opened for reading. The caller owns the returned cursor and must close it.
        SQLiteDatabase db = getReadableDatabase();
        // show_hidden_chats decides the bound value. false binds 0, so the WHERE keeps rows with
        // hidden = 0 only. true binds 1, so rows with hidden = 1 are kept as well.
        boolean hiddenChatsShown = preferences.getBoolean("show_hidden_chats", false);
        // Joins user for chat type 0 and groups for type 1. The last message is taken through
        // chat.last_message_id rather than a MAX subquery, so it is only as current as the last
        // updateChat or setLastMessageId call. Unread messages are counted per chat in a grouped
        // subquery. Chats whose user or group row is absent are dropped by the name check. Sorting
        // by m.timestamp DESC puts chats with no last message, whose timestamp is NULL, after all
        // others.
        String query =  "SELECT c._id, " +
                "c.type AS chatType, " +
                "c.userId, " +
                "c.siteId, " +
                "COALESCE(u.username, g.name, '(unknown chat ' || c.userId || ')') AS label, " +
                "c.hidden, " +
                "    c.last_message_id, " +
                "m.contentType, " +
                "m.content, " +
                "m.senderId, " +
                "m.timestamp, " +
                "COALESCE(count_m.unread_count, 0) AS unread_count, " +
                "    au.username AS author, " +
                "    COALESCE(u.avatarFilename, g.avatarFilename, NULL) AS avatarFilename, " +
                "    mf.unread_flag, mf.sendStatus " +
                "FROM chat c " +
                "LEFT JOIN user u ON c.type = 0 AND c.userId = u.userId AND c.siteId = u.siteId " +
                "LEFT JOIN groups g ON c.type = 1 AND c.userId = g.groupId AND c.siteId = g.groupSiteId " +
                "LEFT JOIN message m ON m._id = c.last_message_id " +
                "LEFT JOIN message_flags mf ON mf.message_id = m._id " +
                "LEFT JOIN user au ON m.senderId = au.userId AND m.senderSiteId = au.siteId " +
                "LEFT JOIN ( " +
                "SELECT c._id, COUNT(*) AS unread_count " +
                "FROM chat c " +
                "INNER JOIN message m ON c._id = m.chat_id " +
                "INNER JOIN message_flags mf ON mf.message_id = m._id " +
                "WHERE mf.unread_flag = " + String.valueOf(1) +
                " GROUP BY c._id " +
                ") count_m ON count_m._id = c._id " +
                "WHERE (c.hidden = 0 OR c.hidden = ?) and (u.username is not null or g.name is not null) " +
                "ORDER BY m.timestamp DESC, label";

        return db.rawQuery(query, new String[]{String.valueOf(hiddenChatsShown ? 1 : 0)});
    }

    /**
     * update last message id for all chats
     * @param db The database to update
     */
    public void updateLastMessageIds(SQLiteDatabase db) {
        // Takes the database as an argument so it can run from onUpgrade on the handle being
        // upgraded.
        Cursor query = db.rawQuery("select _id from chat",null);
        while(query.moveToNext()){
            long chatId = query.getLong(0);
            Chat chatRecord = null;
            try {
                // Uses the two-argument getChatById for the same reason, so the helper's own
                // database getters are not called during an upgrade.
                chatRecord = getChatById(chatId, db);
            } catch (ModelException e) {
                e.printStackTrace();
            }
            // Picks the latest message by timestamp, with ties broken by the larger _id. Two
            // messages both at second 100 with _id 7 and 9 yield 9.
            String messageQuery = "select m._id from message m join chat c on m.chat_id = c._id where c._id = ? order by m.timestamp desc,m._id desc LIMIT 1";
            String[] args = new String[]{String.valueOf(chatRecord.getId())};

            Cursor messageCursor = db.rawQuery(messageQuery, args);
            // Chats without messages are left unchanged, so their last_message_id stays null after
            // the upgrade step.
            if (messageCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("last_message_id", messageCursor.getLong(0));
                db.update("chat", cv, "_id = ?", new String[]{String.valueOf(chatRecord.getId())});
            }
            messageCursor.close();
        }
        query.close();
    }
    /**
     *  update last message id by latest message timestamp
     * @param record chatRecord
     */
    public void updateChat(ChatRecord record){
        final SQLiteDatabase db = getWritableDatabase();
        // Uses the same ordering as updateLastMessageIds. saveMessages calls this after
        // committing, so the chat list's join on last_message_id picks up the newest row.
        String query = "SELECT m._id FROM message m JOIN chat c ON m.chat_id = c._id WHERE c._id = ? ORDER BY m.timestamp desc,m._id DESC LIMIT 1";
        String[] args = new String[]{String.valueOf(record.getId())};

        Cursor messageCursor = db.rawQuery(query, args);
        // When the chat has no messages, nothing is updated and any previously stored id stays.
        if (messageCursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("last_message_id", messageCursor.getLong(0));
            db.update("chat", cv, "_id = ?", new String[]{String.valueOf(record.getId())});
        }

        messageCursor.close();
    }

    /**
     * For all hidden chats, count the number of messages in the model and store it in
     * the hide_chat_message_up_to table.
     */

    public boolean saveHiddenChatMessageCounts() {
        final SQLiteDatabase db = getWritableDatabase();
        // Selects chats with any non-zero hidden value, while isChatHidden treats only 1 as
        // hidden.
        Cursor cursor = db.rawQuery("select _id,userId,siteId from chat where hidden != 0",null);
        while (cursor.moveToNext()) {
            // countMessages returns null only when its count query yields no row; such chats are
            // skipped.
            Long messageCount = countMessages(cursor.getLong(0));
            if (messageCount == null) {
                continue;
            }

            // The chat's userId/siteId pair becomes the key of the hide_chat_message_up_to entry.
            // getChatMessages later matches that pair against message senders.
            final long userId = cursor.getLong(1);
            final int siteId = cursor.getInt(2);
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("siteId", siteId);
            cv.put("messageCount", messageCount);
            // Insert or update keyed by userId/siteId, so repeated calls overwrite the stored
            // count instead of adding rows.
            if (!hasHiddenChatMessageEntry(userId, siteId)) {
                db.insert("hide_chat_message_up_to", null, cv);
            } else {
                db.update("hide_chat_message_up_to", cv, "userId = ? and siteId = ?",
                        new String[] {String.valueOf(userId), String.valueOf(siteId)});
            }

        }
        // Returns true once every hidden chat has been visited; individual insert and update
        // results are not checked.
        cursor.close();
        return true;
    }


    /**
     * Returns a chat's messages oldest first, skipping the stored hidden count and optionally
     * capping the number of rows. Attachment, flag, file and sender columns are joined in.
     */
    public Cursor getChatMessages(long chatId, Integer limit) {
        final SQLiteDatabase db = getReadableDatabase();

        // Finds hide_chat_message_up_to counts whose userId/siteId matches a sender of a message
        // in this chat. With several distinct counts, the loop below keeps the last one read.
        Cursor hiddenCountCursor = db.rawQuery("select distinct(hcm.messageCount) from hide_chat_message_up_to hcm join message m on m.senderId=userId and m.senderSiteId = siteId where chat_id = ?",new String[]{String.valueOf(chatId)});
        String offset = "";
        // Each row read replaces the OFFSET clause; no rows leave it empty.
        while (hiddenCountCursor.moveToNext()) {
            if(!String.valueOf(hiddenCountCursor.getLong(0)).isEmpty())
                offset = "OFFSET " + String.valueOf(hiddenCountCursor.getLong(0));
        }
        hiddenCountCursor.close();

        // SQLite accepts OFFSET only after LIMIT, and LIMIT -1 means no cap. A stored count of 5
        // therefore produces "LIMIT -1 OFFSET 5".
        String limitStatement = "LIMIT -1 " + offset;
        String[] args = new String[]{String.valueOf(chatId)};


        if (limit != null) {
            // With a limit, the placeholder is added and the argument list grows to two. A limit
            // of 20 with a stored count of 5 yields "LIMIT ? OFFSET 5" with arguments chatId and
            // 20, which returns messages 6 to 25 in ascending time.
            limitStatement = "LIMIT ? "+ offset;
            args = new String[]{String.valueOf(chatId), String.valueOf(limit)};
        }


        // The inner query sorts by timestamp ascending and _id descending before the window is
        // cut, and the outer query re-sorts the window by timestamp and _id ascending.
        // Attachments, flags and files are left-joined, so a message with two attachment rows
        // appears twice.
        return db.rawQuery("SELECT * FROM ( " +
                "SELECT m._id, m.senderId, m.senderSiteId, m.contentType, m.timestamp, m.content, " +
                  "mf.sendStatus, m.chat_id, " +
                  "fs.transfer_progress AS upload_progress, " +
                  "fs.filename, fs.storageType, fs.localComplete, fs._id as fileId, " +
                  "u.username, mf.unread_flag, m.messageId, m.messageSiteId, mf.readConfirmationStatus " +
                "FROM message m " +
                "LEFT JOIN message_attachment ma ON m._id = ma.message_id " +
                    "LEFT JOIN message_flags mf ON m._id = mf.message_id " +
                    "LEFT JOIN file_store fs ON fs._id = ma.file_store_id " +
                    "LEFT JOIN user u ON u.userId = m.senderId AND u.siteId = m.senderSiteId " +
                "WHERE m.chat_id = ? " +
                "ORDER BY m.timestamp asc, m._id desc " +
                limitStatement +
                ") ORDER BY timestamp ASC, _id ASC " ,args);

    }

    /**
     * Counts message rows with this chat_id. COUNT without GROUP BY returns one row, so an empty
     * chat yields 0 and not null.
     */
    public Long countMessages(long chatId) {
        final String query = "select count(_id) from message where chat_id = ?";
        final String[] args = new String[] { String.valueOf(chatId)};
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, args);
        Long result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }

        cursor.close();
        return result;
    }

    /**
     * @param userId     ID of the user
     * @param siteId     site ID of the user
     * @return True if there is an entry for user ID and site ID in the hide_chat_message_up_to
     *         table, false otherwise.
     */
    public boolean hasHiddenChatMessageEntry(long userId, int siteId) {
        // A match on the pair is enough; the stored count is not read here.
        final String query = "select _id from hide_chat_message_up_to where userId = ? and siteId = ?";
        final String[] args = new String[] {
                String.valueOf(userId),
                String.valueOf(siteId)
        };
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, args);

        final boolean result = cursor.moveToNext();

        cursor.close();

        return result;
    }

    /**
     * @param chat       Chat that should be hidden
     * @param hidden     Flag indicating if chat should be hidden - e.g. true or false
     * @return True if the chat has an ID, false otherwise.
     */
    public boolean setChatHidden(Chat chat, boolean hidden) {
        // Opens the writable database before checking the argument, so a null chat still opens the
        // database.
        final SQLiteDatabase db = getWritableDatabase();

        if ((chat == null) || (chat.getId() == null)) {
            return false;
        }

        final ContentValues cv = new ContentValues();
        cv.put("hidden", hidden ? 1 : 0);

        final int result = db.update("chat",
                cv,
                "_id = ?",
                new String[] { String.valueOf(chat.getId()) });

        // The change event is posted only when a row was updated, but true is returned even if no
        // chat had that _id.
        if (result > 0) {
            EventBus.getDefault().post(createTableChangeEvent(new String[] { "chat" }));
        }

        return true;
    }

    /**
     * Reads the chat's hidden flag; only the value 1 counts as hidden, and an absent chat reads as
     * not hidden.
     */
    public boolean isChatHidden(long chatId) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery("select hidden from chat where _id = ?",
                new String[] { String.valueOf(chatId) });

        int result = 0;

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }

        cursor.close();

        return result == 1;
    }

    /**
     * Every cached user, sorted with the LOCALIZED collation that Android's SQLite registers for
     * locale-aware name ordering. The caller closes the cursor.
     */
    public Cursor getAllUsers() {
        final String query =
                "SELECT " +
                        "u._id, " +
                        "u.username, " +
                        "u.status, " +
                        "u.userId, " +
                        "u.siteId, " +
                        "u.statusMessage, " +
                        "u.avatarId, " +
                        "u.avatarSiteId, " +
                        "u.phoneNumber, " +
                        "u.facebookId, " +
                        "u.latitude, " +
                        "u.longitude, " +
                        "u.avatarFilename " +
                    "FROM user u " +
                    "ORDER BY username COLLATE LOCALIZED ASC";
        final String[] args = null;
        final SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * @param exceptUserId user ID to leave out
     * @param exceptSiteId site ID to leave out
     * @return All known contacts except for the given user ID and site ID
     */
    public Cursor getContactsExcluding(long exceptUserId, int exceptSiteId) {
        // Selects the same user columns as getAllUsers, but filters on isContact = 1 and drops the
        // one row that matches the given pair.
        final String query =
                "SELECT " +
                    "u._id, " +
                    "u.username, " +
                    "u.status, " +
                    "u.userId, " +
                    "u.siteId, " +
                    "u.statusMessage, " +
                    "u.avatarId, " +
                    "u.avatarSiteId, " +
                    "u.phoneNumber, " +
                    "u.facebookId, " +
                    "u.latitude, " +
                    "u.longitude, " +
                    "u.avatarFilename " +
                "FROM user u " +
                "WHERE NOT ( " +
                    "u.userId = ? " +
                    "AND u.siteId = ? " +
                ") AND isContact = 1 " +
                "ORDER BY username COLLATE LOCALIZED ASC";
        final String[] args = new String[] {
                String.valueOf(exceptUserId),
                String.valueOf(exceptSiteId)
        };
        final SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * @return A cursor for all chats with a known user or group, ordered alphabetically by name.
     */
    public Cursor getChatSummaries(long exceptUserId, int exceptSiteId) {
        // Binds 0 to the user join and 1 to the group join, so a chat row matches only the table
        // for its own type. NOCASE sorting folds ASCII letters only, so accented names sort by
        // their code points.
        final String query = "SELECT " +
                "c._id, " +
                "COALESCE(u.username,g.name,'deleted') AS username, " +
                "COALESCE(u.avatarFilename,g.avatarFilename) AS avatarFilename " +
                "FROM chat c " +
                "LEFT JOIN user u " +
                "\tON c.userId = u.userId " +
                "\tAND c.siteId = u.siteId " +
                "\tAND c.type = ? " +
                "LEFT JOIN groups g " +
                "\tON c.userId = g.groupId " +
                "\tAND c.siteId = g.groupSiteId " +
                "\tAND c.type = ? " +
                "WHERE g.name is not null OR u.username is not null " +
                "ORDER BY username COLLATE NOCASE ASC";

        final String[] args = new String[] {
                String.valueOf(0),
                String.valueOf(1)
        };

        return getReadableDatabase().rawQuery(query, args);
    }

    /**
     * Lists earlier shake matches joined to cached users, newest first. latitude and longitude
     * come from the shake row, not the user row. Shakes whose user is not cached are dropped by
     * the INNER JOIN.
     */
    public Cursor getOldShakeUsers() {
        String query = "SELECT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, s" +
                ".latitude, s.longitude, u.avatarFilename, s.timestamp, s.distance FROM old_shakes s INNER JOIN " +
                "user u ON s.userId = u.userId AND s.siteId = u.siteId ORDER BY s.timestamp DESC";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * DISTINCT merges repeated requests from one user only when the message text is also equal,
     * because s.message is part of the selected row.
     */
    public Cursor getIncomingShakeUsers() {
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename, s.message FROM " +
                "incoming_shakes s INNER JOIN " +
                "user u ON s.userId = u.userId AND s.siteId = u.siteId " +
                "ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * DISTINCT covers user columns only, so several requests from the same user collapse into one
     * row.
     */
    public Cursor getIncomingSexyRequestUsers() {
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename FROM " +
                "incoming_sexy_requests s INNER JOIN " +
                "user u ON s.userId = u.userId AND s.siteId = u.siteId " +
                "ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * Result coordinates and gender come from look_around_results rather than the user row;
     * isContact is selected as well.
     */
    public Cursor getLookAroundResultUsers() {
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, l.latitude, l.longitude, u.avatarFilename, l.gender, u.isContact FROM " +
                "look_around_results l INNER JOIN " +
                "user u ON l.userId = u.userId AND l.siteId = u.siteId " +
                "ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * Visitors with their last visit in seconds, most recent first and then by name.
     */
    public Cursor getVisitors() {
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename, v.last_visited FROM " +
                "visitor v INNER JOIN " +
                "user u ON v.userId = u.userId AND v.siteId = u.siteId " +
                "ORDER BY v.last_visited DESC, u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * Counts visitors whose last_visited, in seconds, is later than the threshold. replaceVisitors
     * and saveVisitor store the result as the visitor badge, using visitors_last_viewed from
     * preferences as the threshold.
     */
    public int countVisitorsSince(long timestampThreshold) {
        String query = "SELECT COUNT(*) FROM visitor WHERE last_visited > ?";
        String[] args = new String[] { String.valueOf(timestampThreshold)};
        SQLiteDatabase db = getReadableDatabase();

        int numVisitors = 0;
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            numVisitors = cursor.getInt(0);
        }
        cursor.close();

        return numVisitors;
    }

    /**
     * Merges shake and look-around requesters into one list. Each side is grouped by userId. A
     * look-around request is dropped when the same user also has an incoming shake, so shakes take
     * precedence. type is the literal 'shake' or 'look', which getRequestMessages accepts back,
     * and the message shown comes from one row of each group.
     */
    public Cursor getRequestUsers() {
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename, r.type, r.message FROM (" +
                "( SELECT userId, siteId, 'shake'AS type,message FROM incoming_shakes group by userId" +
                "\t\tUNION " +
                "\t\tSELECT userId, siteId, 'look' AS type,message FROM look_around_requests lar1 WHERE NOT EXISTS (SELECT * from incoming_shakes i WHERE i.userId = lar1.userId and i.siteId = lar1.siteId) group by lar1.userId" +
                "\t\t)r " +
                "\t\tINNER JOIN user u ON r.userId = u.userId AND r.siteId = u.siteId " +
                ") ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }
    //Fetch messages of a shake or look-around request
    public Cursor getRequestMessages(Long userId, int siteId, String type) {
        // Returns the _id and message of each request row from one user, read from the table
        // chosen by type.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        // Any type other than 'shake', including 'look', reads look_around_requests. type must be
        // non-null, because equals is called on it.
        if(type.equals("shake")){
            String queryShake = "Select _id,message from incoming_shakes where userId = ? and siteId = ?";
            String[] args = new String[] { String.valueOf(userId),String.valueOf(siteId)};
            cursor = db.rawQuery(queryShake, args);
        }else {
            String queryLook = "Select _id,message from look_around_requests where userId = ? and siteId = ?";
            String[] args = new String[]{String.valueOf(userId),String.valueOf(siteId)};
            cursor = db.rawQuery(queryLook, args);
        }
        return cursor;

    }

    /**
     * Adds two counts. The first is the number of distinct users with a shake or look-around
     * request newer than seenUntil, in seconds, and the UNION counts a user with both kinds once.
     * The second is the number of distinct users with a newer sexy request. If A shakes and looks
     * and B sends a sexy request, all after seenUntil, the result is 1 + 1 = 2.
     */
    public int countNewRequests(long seenUntil) {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT COUNT(*) FROM (SELECT DISTINCT userId, siteId FROM look_around_requests WHERE timestamp > ? UNION SELECT DISTINCT userId, siteId " +
                "FROM incoming_shakes WHERE timestamp > ?) AS u_requests";
        String[] args = new String[] { String.valueOf(seenUntil), String.valueOf(seenUntil)};
        int numNewRequests = 0;

        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            numNewRequests += cursor.getInt(0);
        }
        cursor.close();

        query = "SELECT COUNT(*) FROM (SELECT DISTINCT userId, siteId FROM incoming_sexy_requests WHERE timestamp > ?) AS u_incoming_sexy_requests";
        args = new String[] { String.valueOf(seenUntil)};
        cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            numNewRequests += cursor.getInt(0);
        }
        cursor.close();

        return numNewRequests;

    }

    //Get count request users
    public int countRequestUsers() {
        // Counts distinct userId/siteId pairs over shakes and look-around requests together,
        // without a time filter.
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT COUNT(*) FROM (SELECT DISTINCT userId,siteId FROM incoming_shakes UNION SELECT DISTINCT userId,siteId FROM look_around_requests) t";
        int countRequests = 0;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            countRequests += cursor.getInt(0);
        }
        cursor.close();
        return countRequests;
    }

    public int countIncomingSexyRequestUsers() {
        SQLiteDatabase db = getReadableDatabase();

        // DISTINCT is on userId alone, so the same userId on two sites counts once.
        String query = "SELECT COUNT(Distinct userId) FROM incoming_sexy_requests ";
        int countRequests = 0;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            countRequests += cursor.getInt(0);
        }
        cursor.close();
        return countRequests;
    }

    public int countLookAroundRequestUsers() {
        SQLiteDatabase db = getReadableDatabase();

        // Counts distinct pairs. The empty argument array binds nothing, the same as passing null.
        String query = "SELECT COUNT(userId) FROM (select distinct userId,siteId from look_around_requests)";
        int countResults = 0;

        Cursor cursor = db.rawQuery(query, new String[0]);
        if (cursor.moveToFirst()) {
            countResults += cursor.getInt(0);
        }
        cursor.close();
        return countResults;
    }

    /**
     * Cursor of one user's pictures of one type, joined to their stored file, newest first. Rows
     * without a thumbnail are excluded by the WHERE, and pictures whose file_store row is gone are
     * excluded by the INNER JOIN.
     */
    public Cursor getProfilePictures(User contactUser, Integer type) {
        String query =
                "SELECT " +
                        "p._id, " +
                        "p.title, " +
                        "p.description, " +
                        "p.tags, " +
                        "p.is_preview, " +
                        "p.timestamp,p.thumbnail, " +
                        "fs.transfer_progress, " +
                        "fs.filename, " +
                        "fs.storageType " +
                    "FROM profile_picture p " +
                    "INNER JOIN file_store fs " +
                    "ON p.file_store_id = fs._id " +
                    "WHERE p.userId = ? " +
                        "AND p.siteId = ? " +
                        "AND p.type = ? " +
                        "and p.thumbnail is not null " +
                    "ORDER BY p.timestamp DESC ";
        String[] args = new String[] {
                String.valueOf(contactUser.getUserId()),
                String.valueOf(contactUser.getSiteId()),
                String.valueOf(type)
        };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * Returns a cursor holding the picture's file_store_id; the caller must move and close it.
     */
    public Cursor getProfilePictureFile(long pictureId){
        String query = "SELECT p.file_store_id FROM profile_picture p WHERE p._id = ?";
        String[] args = new String[]{String.valueOf(pictureId)};

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, args);
    }

    /**
     * group.getId() is the local groups._id, which is what group_member.group_id stores. Members
     * without a cached user row are left out.
     */
    public Cursor getGroupMembers(Group group) {
        String query = "SELECT " +
                "u._id, u.username, u.status, u.userId, u.siteId, " +
                "u.statusMessage, u.avatarId, u.avatarSiteId, " +
                "u.phoneNumber, u.facebookId, u.latitude, u.longitude, " +
                "u.avatarFilename " +
                "FROM group_member gm " +
                "INNER JOIN user u " +
                "ON gm.memberId = u.userId AND gm.memberSiteId = u.siteId " +
                "WHERE gm.group_id = ? " +
                "ORDER BY u.username ";
        String[] args = new String[] { String.valueOf(group.getId()) };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * Public moments with author details, one attachment id, the comma-joined attachment filenames
     * and the comment count. mode 2 tags rows from this query. GROUP_CONCAT per moment_id gives,
     * for example, "a.jpg,b.jpg" for two attachments, while file_store_id comes from one row of
     * that group. The inner query keeps the newest limit rows, and the outer query re-sorts them
     * with timestamp ties by ascending _id.
     */
    public Cursor getMoments(int limit) {
        String query = "SELECT * " +
                "FROM ( " +
                "SELECT m._id, u.username, u.status, u.userId, " +
                "u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, " +
                "u.phoneNumber, u.facebookId, u.latitude, u.longitude, " +
                "u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, " +
                "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, " +
                "m.locality, ma.file_store_id,ma.attachmentFilenames, COALESCE(mc.comment_count, 0) AS comment_count, " +
                "2 AS mode " +
                "FROM moment m " +
                "LEFT JOIN user u ON m.authorId = u.userId AND m.authorSiteId = u.siteId " +
                "LEFT JOIN (" +
                "    SELECT ma.moment_id, ma.file_store_id,GROUP_CONCAT(fs.filename) AS attachmentFilenames" +
                "    FROM moment_attachment ma" +
                "    INNER JOIN file_store fs ON ma.file_store_id = fs._id" +
                "    GROUP BY moment_id" +
                " ) ma ON m._id = ma.moment_id " +
                "LEFT JOIN ( " +
                "\tSELECT moment_id, COUNT(*) AS comment_count " +
                "\tFROM moment_comment " +
                "\tGROUP BY moment_id " +
                ") mc ON m._id = mc.moment_id " +
                "WHERE m.public != 0 " +
                "ORDER BY m.timestamp DESC, m._id DESC " +
                "LIMIT ? " +
                ") ORDER BY timestamp DESC, _id ASC ";
        String[] args = new String[] { String.valueOf(limit) };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * Same shape as getMoments for a single moment _id, without the public filter. It omits
     * facebookId, latitude and longitude, so column positions after phoneNumber differ from the
     * feed queries.
     */
    public Cursor getMoment(long momentId) {
        String query = "SELECT * " +
                "FROM ( " +
                "SELECT m._id, u.username, u.status, u.userId, " +
                "u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, " +
                "u.phoneNumber, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, " +
                "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, " +
                "m.locality, ma.file_store_id,ma.attachmentFilenames, COALESCE(mc.comment_count, 0) AS comment_count, " +
                "2 AS mode " +
                "FROM moment m " +
                "LEFT JOIN user u ON m.authorId = u.userId AND m.authorSiteId = u.siteId " +
                "LEFT JOIN (" +
                "    SELECT ma.moment_id, ma.file_store_id,GROUP_CONCAT(fs.filename) AS attachmentFilenames" +
                "    FROM moment_attachment ma" +
                "    INNER JOIN file_store fs ON ma.file_store_id = fs._id" +
                "    GROUP BY moment_id" +
                " ) ma ON m._id = ma.moment_id " +
                "LEFT JOIN ( " +
                "\tSELECT moment_id, COUNT(*) AS comment_count " +
                "\tFROM moment_comment " +
                "\tGROUP BY moment_id " +
                ") mc ON m._id = mc.moment_id " +
                "WHERE m._id = ? " +
                ")";
        String[] args = new String[] { String.valueOf(momentId) };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

	/**
	 * Returns the author's moments that have a pending new_like or new_comment marker, matched on
	 * the remote momentId/momentSiteId pair. mode 0 tags these rows. The LEFT JOIN on user keeps
	 * moments whose author is not cached.
	 */
	public Cursor getAuthorMomentFeed(Long userId, int siteId, int limit) {
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public,m.locality, ma.file_store_id," +
                "ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 0 AS mode "
				+ "FROM moment m " + "LEFT JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "LEFT JOIN " + "(    SELECT ma.moment_id,ma.file_store_id, "
				+ "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE m.authorId = ? AND m.authorSiteId = ? and (exists (SELECT nl.moment_id, nl.site_id from " +
                "new_like nl where m.momentId = nl.moment_id and m.momentSiteId = nl.site_id) or exists " +
                "(SELECT nc.moment_id,nc.site_id from new_comment nc where " +
                "m.momentId = nc.moment_id and m.momentSiteId = nc.site_id)) " +
                "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				sql,
				new String[]{String.valueOf(userId), String.valueOf(siteId),
                        String.valueOf(limit)});
		return cursor;
	}

	/**
	 * Moments stored under the given userId/siteId, the newest limit rows; mode 0. userID in the
	 * WHERE matches the userId column because SQLite column names are case-insensitive.
	 */
	public Cursor getUserMomentFeed(long userId, int siteId, int limit) {
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, " +
                "m.locality, ma.file_store_id,ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 0 AS mode "
				+ "FROM moment m " + "LEFT JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "LEFT JOIN " + "(    SELECT ma.moment_id,ma.file_store_id, "
				+ "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE m.userID = ? AND m.siteId = ? "
				+ "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				sql,
				new String[]{String.valueOf(userId), String.valueOf(siteId),
                        String.valueOf(limit)});
		return cursor;
	}

	/**
	 * Moments by contacts other than the given pair; mode 1. The INNER JOIN drops moments whose
	 * author is not cached.
	 */
	public Cursor getContactMomentFeed(long userId, int siteId, int limit) {
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, m.locality, ma.file_store_id," +
                "ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 1 AS mode "
				+ "FROM moment m " + "INNER JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "LEFT JOIN " + "(    SELECT ma.moment_id, ma.file_store_id," +
                "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE NOT ( u.userId = ? AND u.siteId = ? ) "
				+ "AND u.isContact = 1 "
				+ "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
				String.valueOf(siteId), String.valueOf(limit)});
		return cursor;
	}

	/**
	 * Narrows the contact feed to one author, identified by the local user _id in userID. That
	 * argument is bound first because its placeholder sits in the join, ahead of the userId/siteId
	 * exclusion and the limit.
	 */
	public Cursor getContactMomentFeedByUser(long userId, int siteId,
			long userID, int limit) {
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, m.locality, " +
                "ma.file_store_id,ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 1 AS mode "
				+ "FROM moment m " + "INNER JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "AND u._id = ? " + "LEFT JOIN "
				+ "(    SELECT ma.moment_id,ma.file_store_id, "
				+ "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE NOT ( u.userId = ? AND u.siteId = ? ) "
				+ "AND u.isContact = 1 "
				+ "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userID),
				String.valueOf(userId), String.valueOf(siteId),
				String.valueOf(limit)});
		return cursor;
	}

	/**
	 * Returns up to limit comments in time order plus one extra row for the input field. MAX(_id)
	 * + 1 gives that row an _id one above the largest comment _id in the table, for example 41
	 * when the largest is 40. With no comments at all, MAX is NULL and so is that _id. The four
	 * arguments bind momentId, limit, momentId and momentId, in placeholder order.
	 */
	public Cursor getMomentComments(long momentId, int limit) {
		// The UNION adds one trailing row flagged isEditField for the comment input.
		String sql = "SELECT * FROM ( "
				+ "SELECT mc._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, mc.commentId, mc.commentSiteId, "
				+ "mc.content, mc.timestamp, mc.userId AS senderId, mc.siteId AS senderSiteId, mc.moment_id, COALESCE(cc.comment_count, 0) AS comment_count, "
				+ "   0 AS isEditField "
				+ "FROM moment_comment mc " + "LEFT JOIN user u "
				+ "ON mc.userId = u.userId AND mc.siteId = u.siteId "
				+ "LEFT JOIN ( " + "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment " + "\tGROUP BY moment_id ) "
				+ "cc ON mc.moment_id = cc.moment_id "
				+ "WHERE mc.moment_id = ? "
				+ "ORDER BY mc.timestamp LIMIT ? ) "
				+ "UNION "
				+ "SELECT MAX(_id) + 1 AS _id, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, ? AS moment_id, COALESCE(cc.comment_count, 0) AS comment_count , 1 AS isEditField FROM moment_comment "
				+ "LEFT JOIN ( " + "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment " + "\tGROUP BY moment_id ) "
				+ "cc ON cc.moment_id = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				sql,
				new String[]{String.valueOf(momentId), String.valueOf(limit),
						String.valueOf(momentId), String.valueOf(momentId)});
		return cursor;
	}

	/**
	 * groupId is the local groups._id, bound twice: once to limit the member LEFT JOIN to this
	 * group, and once to pick the group row whose remote ids are appended to each result. gm._id
	 * IS NULL keeps contacts with no membership row in the group.
	 */
	public Cursor getContactsNotInGroup(long groupId) {
		String sql = "SELECT u._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, g.groupId, g.groupSiteId "
				+ "FROM user u "
				+ "LEFT JOIN group_member gm ON gm.memberId = u.userId AND gm.memberSiteId = u.siteId AND gm.group_id = ? "
				+ "INNER JOIN groups g ON g._id = ? "
				+ "WHERE gm._id IS NULL AND u.isContact = 1 "
				+ "ORDER BY username";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupId),
				String.valueOf(groupId)});
		return cursor;
	}

	/**
	 * A null type returns all exchanged media for the user; otherwise only the given contentType.
	 * The LEFT JOIN to file_store on the remote pair leaves the file columns null for media not
	 * yet stored locally.
	 */
	public Cursor getExchangedMedia(long userId, int siteId, Integer type) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		if (type == null) {
			String sql = "SELECT e._id, e.userId, e.siteId, e.contentType, e.fileId, e.fileSiteId, "
					+ "   f.transfer_progress, f.filename, f.storageType "
					+ "FROM exchanged_media e "
					+ "LEFT JOIN file_store f ON e.fileId = f.fileId AND e.fileSiteId = f.fileSiteId "
					+ "WHERE e.userId = ? AND e.siteId = ?";
			cursor = db.rawQuery(
					sql,
					new String[]{String.valueOf(userId),
							String.valueOf(siteId)});
		} else {
			String sql = "SELECT e._id, e.userId, e.siteId, e.contentType, e.fileId, e.fileSiteId, "
					+ "   f.transfer_progress, f.filename, f.storageType "
					+ "FROM exchanged_media e "
					+ "LEFT JOIN file_store f ON e.fileId = f.fileId AND e.fileSiteId = f.fileSiteId "
					+ "WHERE e.userId = ? AND e.siteId = ? AND e.contentType = ?";
			cursor = db
					.rawQuery(
							sql,
							new String[]{String.valueOf(userId),
									String.valueOf(siteId),
									String.valueOf(type)});
		}
		return cursor;
	}

    /**
     * Unions app contacts, each with a matching address-book entry if there is one, and
     * address-book entries, each with a matching app user if there is one. Both sides are then
     * filtered on username or display name. In the second arm a blank username, avatar or number
     * falls back to the address-book value. The query string is used as the LIKE pattern as given,
     * with no % added, so the caller supplies any wildcards.
     */
    public Cursor searchAllContacts(long userId,int siteId,String query){
        String sql = " SELECT * FROM ( " +
                " SELECT u._id, u.userId, u.siteId, u.username, u.status, u.statusMessage, u.avatarId, " +
                " u.avatarSiteId, u.avatarFilename, u.phoneNumber, u.facebookId, u.latitude, u.longitude, " +
                " pc.display_name, " +
                " CASE WHEN pcn.phone_contact_id IS NULL THEN -1 ELSE pcn.phone_contact_id END, lookup_key, " +
                " pc._id as phone_contact_id " +
                " FROM user u " +
                " LEFT JOIN phone_contact_number pcn " +
                " ON u.phoneNumber = pcn.phoneNumber " +
                " LEFT JOIN phone_contact pc " +
                " ON pcn.phone_contact_id = pc._id " +
                " WHERE u.isContact = 1 " +
                " UNION " +
                " SELECT u._id, u.userId, u.siteId, " +
                " CASE WHEN u.username IS NULL " +
                " OR u.username = '' THEN pc.display_name ELSE u.username END " +
                " , u.status, u.statusMessage, u.avatarId, u.avatarSiteId, " +
                " CASE WHEN u.avatarFilename IS NULL " +
                " OR u.avatarFilename = '' THEN pc.avatarFilename ELSE u.avatarFilename END " +
                " , " +
                " CASE WHEN u.phoneNumber IS NULL " +
                " OR u.phoneNumber = '' THEN pcn.phoneNumber ELSE u.phoneNumber END " +
                " , u.facebookId, u.latitude, u.longitude, pc.display_name, " +
                " phone_contact_id, lookup_key, " +
                " pc._id as phone_contact_id " +
                " FROM phone_contact pc " +
                " JOIN phone_contact_number pcn " +
                " ON pc._id = pcn.phone_contact_id " +
                " LEFT JOIN user u " +
                " ON pcn.phoneNumber = u.phoneNumber " +
                "  GROUP BY lookup_key " +
                " ) contacts " +
                " WHERE " +
                                       " username COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI OR " +
                                       " display_name COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI " +
                " ORDER BY username COLLATE LOCALIZED ASC ";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] {  query, query});
        return cursor;
    }

    /**
     * One row per address-book entry (GROUP BY lookup_key) whose display name or linked app
     * username matches the pattern. The display name is returned as username and the app's own
     * name as shakeme_username.
     */
    public Cursor searchPhoneContacts(String query){
        String sql = " SELECT pc._id, pc.display_name AS username, u.avatarFilename, pc._id AS phone_contact_id, " +
                " u.userId, u.siteId, u.username as shakeme_username, u.status, u.avatarId, u.avatarSiteId, u.latitude, u.longitude, u.statusMessage " +
                " FROM phone_contact pc JOIN phone_contact_number pcn ON pc._id = pcn.phone_contact_id " +
                " LEFT JOIN user u ON u.phoneNumber = pcn.phoneNumber " +
                " WHERE pc.display_name COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI " +
                " OR u.username COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI " +
                "GROUP BY lookup_key HAVING MIN(pc._id) " +
                " ORDER BY username COLLATE LOCALIZED ASC ";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] {  String.valueOf(query),
                String.valueOf(query) });
        return cursor;
    }

    /**
     * Contacts other than the given pair whose username, or the display name of an address-book
     * entry with the same phone number, matches the pattern. The query has no DISTINCT, so a
     * contact linked to two matching entries appears twice.
     */
    public Cursor searchUsers(long userId, int siteId, String query) {
		String sql = "SELECT u._id, u.username, u.status, u.userId, u.siteId, "
                + "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
                + "u.longitude, u.avatarFilename "
                + "FROM user u " +
                "LEFT JOIN phone_contact_number pcn ON pcn.phoneNumber = u.phoneNumber " +
                "LEFT JOIN phone_contact pc ON pcn.phone_contact_id = pc._id "
                + "WHERE NOT ( u.userId = ? AND u.siteId = ? ) "
                + "AND (u.username COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI OR " +
                "pc.display_name COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI) " +
                "AND isContact = 1 " + "ORDER BY username COLLATE LOCALIZED ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
				String.valueOf(siteId), query, query});
		return cursor;
	}

	/**
	 * LEFT JOIN keeps blocked ids that have no cached user; their user columns come back null.
	 */
	public Cursor getBlockedUsers() {
		String sql = "SELECT u._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename "
				+ "FROM blocked_user b "
				+ "LEFT JOIN user u ON b.userId = u.userId AND b.siteId = u.siteId "
				+ "ORDER BY username COLLATE LOCALIZED ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Returns null when no chat has that _id; a ModelException from the Chat constructor
	 * propagates to the caller.
	 */
	public Chat getChatById(long id) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("chat", new String[]{"type", "userId",
				"siteId"}, "_id = ?", new String[]{String.valueOf(id)}, null,
				null, null);
		Chat entity = null;
		if (cursor.moveToNext()) {
			entity = new Chat(cursor.getInt(0), cursor.getLong(1),
					cursor.getInt(2));
			entity.setId(id);
		}
		cursor.close();
		return entity;
	}

	/**
	 * Same lookup on a caller-supplied handle. updateLastMessageIds uses it during onUpgrade,
	 * where the helper's own getters cannot be called.
	 */
	public Chat getChatById(long id, SQLiteDatabase db) throws ModelException {
		Cursor cursor = db.query("chat", new String[]{"type", "userId",
				"siteId"}, "_id = ?", new String[]{String.valueOf(id)}, null,
				null, null);
		Chat entity = null;
		if (cursor.moveToNext()) {
			entity = new Chat(cursor.getInt(0), cursor.getLong(1),
					cursor.getInt(2));
			entity.setId(id);
		}
		cursor.close();
		return entity;
	}

	/**
	 * An empty selection string acts as no WHERE clause, so every chat row is loaded with its _id
	 * set.
	 */
	public ArrayList<Chat> getAllChats() {
		ArrayList<Chat> entities = new ArrayList<Chat>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("chat",
				new String[]{"type", "userId", "siteId", "_id"}, "", null,
				null, null, null);
		while (cursor.moveToNext()) {
			Chat entity = null;
			try {
				entity = new Chat(cursor.getInt(0), cursor.getLong(1),
						cursor.getInt(2));
			} catch (ModelException ex) {
				ex.printStackTrace();
			}
			entity.setId(cursor.getLong(3));
			entities.add(entity);
		}
		cursor.close();
		return entities;
	}

	/**
	 * Parameters arrive as userId, siteId, type. A ModelException from the constructor is
	 * swallowed and yields null, the same result as no match.
	 */
	public Chat findChatByTypeAndUser(long userId, int siteId, int type) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("chat", new String[]{"type", "userId",
						"siteId", "_id"}, "type = ? AND userId = ? AND siteId = ?",
				new String[]{
                        String.valueOf(type),
                        String.valueOf(userId), String.valueOf(siteId)}, null,
				null, null);
		Chat entity = null;
		if (cursor.moveToNext()) {
			try {
				entity = new Chat(cursor.getInt(0), cursor.getLong(1),
						cursor.getInt(2));
				entity.setId(cursor.getLong(3));
			} catch (ModelException ex) {

			}
		}
		cursor.close();
		return entity;
	}

	/**
	 * Closes the first cursor before calling getChatById, so only one cursor is open at a time.
	 * Returns null for an unknown message or a failed Chat build.
	 */
	public Chat getChatByMessageId(long messageId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("message", new String[]{"chat_id"}, "_id = ?",
				new String[]{String.valueOf(messageId)}, null, null, null);
		Chat chat = null;
		if (cursor.moveToNext()) {
			long chatId = cursor.getLong(0);
			cursor.close();
			try {
				chat = getChatById(chatId);
			} catch (ModelException exception) {
				exception.printStackTrace();
			}
		} else {
			cursor.close();
		}
		return chat;
	}

	/**
	 * lastOnline and friends_since_date are treated as seconds and multiplied by 1000. A null
	 * friends_since_date reads as 0 and becomes the 1970 epoch Date, while a null lastOnline
	 * becomes null. latitude and longitude read 0.0 when null, whereas getUserByUserId keeps them
	 * null.
	 */
	public User getUserById(long _id) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("user",
				new String[]{"username", "status", "userId", "siteId",
						"statusMessage", "avatarId", "avatarSiteId",
						"phoneNumber", "facebookid", "latitude", "longitude",
						"avatarFilename", "isOnline", "lastOnline",
						"isContact", "friends_since_date"}, "_id = ?",
				new String[]{String.valueOf(_id)}, null, null, null);
		User entity = null;
		if (cursor.moveToNext()) {
			entity = new User(cursor.getString(0), cursor.getInt(1),
					cursor.getLong(2), cursor.getInt(3), cursor.getString(4),
					cursor.getLong(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getDouble(9),
					cursor.getDouble(10), cursor.getString(11),
					cursor.getInt(12) != 0,
					cursor.isNull(13) ? null : new Date(cursor.getLong(13)
							* 1000L), cursor.getInt(14) != 0,
					new Date(cursor.getLong(15) * 1000L));
			// The local _id row key; the userId column is passed to the constructor.
			entity.setId(_id);
		}
		cursor.close();
		return entity;
	}

	/**
	 * Looks up by remote pair and takes the local _id from column 12, which shifts the later
	 * columns by one compared with getUserById: isOnline is column 13 here and 12 there.
	 */
	public User getUserByUserId(long userId, int siteId) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db
				.query("user",
						new String[]{"username", "status", "userId", "siteId",
								"statusMessage", "avatarId", "avatarSiteId",
								"phoneNumber", "facebookid", "latitude",
								"longitude", "avatarFilename", "_id",
								"isOnline", "lastOnline", "isContact",
								"friends_since_date"},
						"userId = ? AND siteId = ?", new String[]{
								String.valueOf(userId), String.valueOf(siteId)},
						null, null, null);
		User entity = null;
		if (cursor.moveToNext()) {
			entity = new User(cursor.getString(0), cursor.getInt(1),
					cursor.getLong(2), cursor.getInt(3), cursor.getString(4),
					cursor.getLong(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8),
					cursor.isNull(9) ? null : cursor.getDouble(9), cursor
					.isNull(10) ? null : cursor.getDouble(10), cursor
					.getString(11), cursor.getInt(13) != 0, cursor
					.isNull(14) ? null : new Date(cursor.getLong(14) * 1000L),
					cursor.getInt(15) != 0,
					new Date(cursor.getLong(16) * 1000L));
			entity.setId(cursor.getLong(12));
		}
		cursor.close();
		return entity;
	}

	/**
	 * Looks up by remote pair and sets the id to the local groups._id, which group_member and
	 * saveGroup use.
	 */
	public Group getGroup(long groupId, int groupSiteId) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db
				.query("groups",
						new String[]{"name", "description", "ownerId",
								"ownerSiteId", "avatarId", "avatarSiteId",
								"avatarFilename", "_id"},
						"groupId = ? AND groupSiteId = ?", new String[]{
								String.valueOf(groupId),
								String.valueOf(groupSiteId)}, null, null, null);
		Group entity = null;
		if (cursor.moveToNext()) {
			entity = new Group(groupId, groupSiteId, cursor.getString(0),
					cursor.getString(1), cursor.getLong(2), cursor.getInt(3),
					cursor.getLong(4), cursor.getInt(5), cursor.getString(6));
			entity.setId(cursor.getLong(7));
		}
		cursor.close();
		return entity;
	}

    /**
     * Builds a Moment from one row. content is Base64-decoded into UTF-8 text, timestamp seconds
     * become milliseconds, and a null userId or siteId stays null. Returns null when no moment has
     * that _id.
     */
    public Moment loadMoment(long momentId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("moment",
                new String[] {"momentId", "momentSiteId", "userId", "siteId", "content", "timestamp", "likes", "authorId", "authorSiteId", "canComment", "liked", "public"},
                "_id = ?", new String[] { String.valueOf(momentId)},
                null, null, null);

        Moment result = null;
        if (cursor.moveToNext()) {

            result = new Moment();

            result.setId(Long.valueOf(momentId));
            result.setMomentId((long) cursor.getInt(0));
            result.setMomentSiteId(cursor.getInt(1));
            result.setUserId(cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2)));
            result.setSiteId(cursor.isNull(3) ? null : Integer.valueOf(cursor.getInt(3)));
            result.setText(new String(Base64.decode(cursor.getString(4), Base64.DEFAULT), Charset.forName("UTF-8")));
            result.setTimestamp(new Date(cursor.getLong(5) * 1000));
            result.setNumberOfLikes(cursor.getInt(6));
            result.setAuthorId(Long.valueOf(cursor.getLong(7)));
            result.setAuthorSiteId(Integer.valueOf(cursor.getInt(8)));
            result.setCanComment(cursor.getInt(9) != 0);
            result.setLiked(cursor.getInt(10) != 0);
            result.setIsPublic(cursor.getInt(11) != 0);

        }

        cursor.close();

        return result;
    }


    /**
     * Maps columns onto Picture setters as they stand: userId to albumId, siteId to rating, type
     * to id, is_preview to shared, the picture _id to ownerId, liked to flagged and like_count to
     * position. saveProfilePictures and getOwnProfilePictures use the same mapping, so the three
     * must change together.
     */
    public Picture getProfilePicture(long pictureId) {
        SQLiteDatabase db = getReadableDatabase();
        Picture result = null;
        Cursor cursor = db.query("profile_picture",
                new String[]{"userId", "siteId", "type", "title", "description", "tags", "is_preview", "timestamp", "file_store_id", "liked", "like_count"},
                "_id = ?", new String[]{String.valueOf(pictureId)},
                null, null, null);

        if (cursor.moveToNext()) {

            Picture temp = new Picture();
            temp.setAlbumId(Long.valueOf(cursor.getLong(0)));
            temp.setRating(Integer.valueOf(cursor.getInt(1)));
            temp.setId(cursor.getInt(2));
            temp.setTitle(cursor.getString(3));
            temp.setDescription(cursor.getString(4));
            temp.setTags(cursor.getString(5));
            temp.setShared(Boolean.valueOf(cursor.getInt(6) != 0));
            temp.setTimestamp(Long.valueOf(cursor.getLong(7)));
            temp.setOwnerId(Long.valueOf(pictureId));

            StoredFile file = getFileById(cursor.getLong(8));
            temp.setFlagged(cursor.getInt(9) == 1);
            temp.setPosition(cursor.getInt(10));

            // pictures whose file is missing are not returned
            if (file != null) {
                temp.setFile(file);
                result = temp;
            }
        }

        cursor.close();

        return result;
    }

    /**
     * Returns picture _ids of one owner and type, newest first. The explicit index passed to add
     * always equals the current size, so each id is appended.
     */
    public ArrayList<Long> getPictureIds(long type, long userId, int siteId) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Long> ids = new ArrayList<>();
        String sql = "select _id from profile_picture where type = ? and userId = ? and siteId = ? order by timestamp desc";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(userId), String.valueOf(siteId)});

        int i = 0;

        while (cursor.moveToNext()) {
            Long id = cursor.getLong(0);

            ids.add(i, id);
            i++;
        }

        cursor.close();

        return ids;
    }

    /**
     * Deletes only the chat row. Its messages keep their chat_id until cleanUp, whose first delete
     * removes messages of absent chats.
     */
    public boolean deleteChat(long userId, int siteId, int type) {
        SQLiteDatabase db = getWritableDatabase();

        int rows = db.delete("chat", "userId = ? and siteId = ? and type = ?", new String[]{String.valueOf(userId), String.valueOf(siteId), String.valueOf(type)});

        return rows != 0;
    }

    /**
     * Same deletion by local _id; true when a row was removed.
     */
    public boolean deleteChat(long chatId) {
        return getWritableDatabase().delete("chat", "_id = ?", new String[]{String.valueOf(chatId)}) != 0;
    }

    /**
     * Sets the pointer read by getVisibleChats directly, without checking that the message belongs
     * to the chat.
     */
    public boolean setLastMessageId(long chatId, long messageId) {
        ContentValues cv = new ContentValues();
        cv.put("last_message_id", messageId);
        return getWritableDatabase().update("chat", cv, "_id = ?", new String[]{String.valueOf(chatId)}) != 0;
    }

    /**
     * Returns the newest maxCount messages of a chat in ascending order: the inner query sorts
     * descending and cuts, and the outer query re-sorts ascending. A null maxCount leaves out both
     * LIMIT and its argument, so the number of placeholders and arguments stays equal. With
     * maxCount 3 over timestamps 1 to 5, the result is 3, 4, 5.
     */
    public Cursor getLatestChatMessages(long chatid, Integer maxCount) {

        SQLiteDatabase db = getReadableDatabase();

        String sortOrderCondition = "SELECT * FROM ( " +
                "SELECT m._id, m.senderId, m.senderSiteId, " + //Userdetails senderId, senderSiteId
                "m.contentType, m.timestamp, " + //Message stuff
                "m.content, " +
                "mf.sendStatus, " + // send status
                "m.chat_id, " +
                "fs.transfer_progress AS upload_progress, fs.filename, fs.storageType, fs.localComplete, " + // file details
                "fs._id as fileId," + //ID for the file
                "u.username," + // sender name
                "mf.unread_flag, " + //READ flag
                "m.messageId," + // Message ID
                "m.messageSiteId, " + //Message SITE ID
                "mf.readConfirmationStatus " + // ACK flag
                "FROM message m " +
                "LEFT JOIN message_attachment ma ON m._id = ma.message_id " +
                "LEFT JOIN message_flags mf ON m._id = mf.message_id " +
                "LEFT JOIN file_store fs ON fs._id = ma.file_store_id " +
                "LEFT JOIN user u ON u.userId = m.senderId AND u.siteId = m.senderSiteId " +
                "WHERE m.chat_id = ? " +
                "ORDER BY m.timestamp DESC, m._id DESC ";

        if (maxCount != null) {
            sortOrderCondition += "LIMIT ? ";
        }

        sortOrderCondition += ") ORDER BY timestamp ASC, _id ASC ";

        String[] args = null;

        if (maxCount != null) {
            args = new String[]{String.valueOf(chatid), String.valueOf(maxCount)};
        } else {
            args = new String[]{String.valueOf(chatid)};
        }

        Cursor cursor = db.rawQuery(sortOrderCondition, args);

        return cursor;
    }

    /**
     * Fetches one message by chat and _id with the columns of getLatestChatMessages plus readDate.
     * readDate sits before readConfirmationStatus, which moves that column one position later. The
     * cursor comes back already moved to its first row.
     */
    public Cursor getChatMessage(long chatid, long oldId, Integer maxCount) {

        SQLiteDatabase db = getReadableDatabase();

        String sortOrderCondition = "SELECT * FROM ( " +
                "SELECT m._id, m.senderId, m.senderSiteId, " + //Userdetails senderId, senderSiteId
                "m.contentType, m.timestamp, " + //Message stuff
                "m.content, " +
                "mf.sendStatus, " + // send status
                "m.chat_id, " +
                "fs.transfer_progress AS upload_progress, fs.filename, fs.storageType, fs.localComplete, " + // file details
                "fs._id as fileId," + //ID for the file
                "u.username," + // sender name
                "mf.unread_flag, " + //READ flag
                "m.messageId," + // Message ID
                "m.messageSiteId, " + //Message SITE ID
                "m.readDate, " +
                "mf.readConfirmationStatus " + // ACK flag
                "FROM message m " +
                "LEFT JOIN message_attachment ma ON m._id = ma.message_id " +
                "LEFT JOIN message_flags mf ON m._id = mf.message_id " +
                "LEFT JOIN file_store fs ON fs._id = ma.file_store_id " +
                "LEFT JOIN user u ON u.userId = m.senderId AND u.siteId = m.senderSiteId " +
                "WHERE m.chat_id = ? and m._id = ? " +
                "ORDER BY m.timestamp DESC, m._id DESC ";

        if (maxCount != null) {
            sortOrderCondition += "LIMIT ? ";
        }

        sortOrderCondition += ") ORDER BY timestamp ASC, _id ASC ";

        String[] args = null;

        if (maxCount != null) {
            args = new String[]{String.valueOf(chatid), String.valueOf(oldId), String.valueOf(maxCount)};
        } else {
            args = new String[]{String.valueOf(chatid), String.valueOf(oldId)};
        }

        Cursor cursor = db.rawQuery(sortOrderCondition, args);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Rebuilds a Message: content is Base64-decoded to bytes, timestamp seconds become
     * milliseconds, and a null remote id reads as 0. A ModelException returns null.
     */
    public Message getMessage(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = db.query("message",
                new String[]{"_id", "contentType", "senderId", "senderSiteId", "timestamp", "content", "messageId", "messageSiteId"},
                selection, selectionArgs,
                null, null, null);

        Message result = null;
        if (cursor.moveToNext()) {
            try {
                result = new Message(Long.valueOf(cursor.getLong(6)), Integer.valueOf(cursor.getInt(7)),
                        Long.valueOf(cursor.getLong(2)), Integer.valueOf(cursor.getInt(3)),
                        Integer.valueOf(cursor.getInt(1)), Base64.decode(cursor.getString(5), Base64.DEFAULT),
                        new Date(cursor.getLong(4) * 1000), Boolean.valueOf(false));
                result.setId(Long.valueOf(id));
            } catch (ModelException e) {
                e.printStackTrace();
                return null;
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Looks up by remote pair and reuses the arguments as the Message's remote ids; the local _id
     * comes from column 0.
     */
    public Message getMessageByIds(long id, int siteId) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "messageId = ? AND messageSiteId = ?";
        String[] selectionArgs = {String.valueOf(id), String.valueOf(siteId)};
        Cursor cursor = db.query("message",
                new String[]{"_id", "contentType", "senderId", "senderSiteId", "timestamp", "content"},
                selection, selectionArgs,
                null, null, null);

        Message result = null;
        if (cursor.moveToNext()) {
            try {
                result = new Message(Long.valueOf(id), Integer.valueOf(siteId),
                        Long.valueOf(cursor.getLong(2)), Integer.valueOf(cursor.getInt(3)), Integer.valueOf(cursor.getInt(1)),
                        Base64.decode(cursor.getString(5), Base64.DEFAULT),
                        new Date(cursor.getLong(4) * 1000), Boolean.valueOf(false));
                result.setId(Long.valueOf(cursor.getLong(0)));
            } catch (ModelException e) {
                e.printStackTrace();
                return null;
            }
        }
        cursor.close();

        return result;
    }


    /**
     * Readers of one group message with the time each read it. uh.user_id is joined to the local
     * user _id.
     */
    public Cursor getMessageReaders(long messageId, long chatId) {
        SQLiteDatabase db = getReadableDatabase();


        String query = "SELECT DISTINCT u._id,u.username,u.avatarFilename,uh.timestamp, u.userId, u.siteId FROM user u INNER JOIN user_has_read_message_in_group_chat uh ON u._id = uh.user_id WHERE message_id = ? AND chat_id = ?";

        return db.rawQuery(query, new String[]{String.valueOf(messageId), String.valueOf(chatId)});

    }


    /**
     * Records userId as a reader of each message in the chat that was not sent by the given sender
     * pair and is not yet recorded for that reader, all with the same timestamp, and returns the
     * affected message _ids. The first condition admits messages with no read rows at all; the
     * subquery admits messages read by others but not by this reader.
     */
    public ArrayList<Long> markGroupMessagesRead(long userId, long chatId, long timeStamp, long senderId, int senderSiteId) {
        ArrayList<Long> messagesRead = new ArrayList<Long>();

        SQLiteDatabase db = getWritableDatabase();

        String sql =
                "SELECT DISTINCT m._id FROM message m " +
                        "LEFT JOIN user_has_read_message_in_group_chat uh " +
                        "ON m._id = uh.message_id " +

                        // extract message ids from certain chat where the receiver hasnt already read or nothing exists about it
                        "WHERE m.chat_id = ? " +
                        "AND NOT(m.senderId = ? AND m.senderSiteId = ?) " + //do not mark read messages posted by the sender
                        "AND (uh.message_id is null OR (SELECT count(*) " +
                        "FROM user_has_read_message_in_group_chat uh2 " +
                        "WHERE m._id = uh2.message_id " +
                        "AND uh2.user_id = ?) = 0)";

        Cursor results = db.rawQuery(sql, new String[]{String.valueOf(chatId), String.valueOf(senderId), String.valueOf(senderSiteId), String.valueOf(userId)});



        // Inserts while the cursor is still open, which SQLite allows. DISTINCT keeps a message
        // that already has several reader rows from being returned, and inserted, more than once.
        while (results.moveToNext()) {

            //prepare values for insert
            ContentValues values = new ContentValues();
            values.put("timestamp", timeStamp);
            values.put("user_id", userId);
            values.put("message_id", results.getLong(0));
            values.put("chat_id", chatId);
            messagesRead.add(results.getLong(0));

            db.insert("user_has_read_message_in_group_chat", null, values);
        }

        results.close();

        return messagesRead;
    }

    /**
     * Inserts one read row for the given reader and message and returns true; the insert's row id
     * is not checked.
     */
    public boolean addReadReceipt(long userId, long chatId, long timeStamp, long senderId, int senderSiteId, long messageId) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestamp", timeStamp);
        values.put("user_id", userId);
        values.put("message_id", messageId);
        values.put("chat_id", chatId);

        db.insert("user_has_read_message_in_group_chat", null, values);

        return true;
    }

    /**
     * Binds its first argument both as group_member.group_id and as the read rows' chat_id. For
     * each listed message whose flag is not yet 3, it compares the number of read rows with the
     * member count minus one. On a match it writes sendStatus 3 and posts a message_flags change.
     * With 4 members and 3 read rows, 3 equals 3 and the message is marked.
     */
    public boolean markReadIfAllReceived(long userId, long chatId, int siteId, ArrayList<Long> messagesRead, long chatId2) {


        SQLiteDatabase db = getWritableDatabase();


        String sql = "select count(_id) from group_member where group_id = ?";

        Cursor results = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        // COUNT returns one row even for an unknown group, so this move succeeds and receipts
        // becomes -1.
        results.moveToNext();

        long receipts = results.getLong(0) - 1; //self does not need to read a post
        results.close();

        for (long myMesages: messagesRead) {
            sql = "SELECT COUNT(uh._id) FROM user_has_read_message_in_group_chat uh INNER JOIN message_flags mf ON mf.message_id = uh.message_id WHERE mf.sendStatus != ? AND uh.chat_id = ?  AND uh.message_id = ?";

            // Read rows of messages already at sendStatus 3 are excluded by the join, so their
            // count is 0 and they are not updated again.
            Cursor allreads = db.rawQuery(sql, new String[]{String.valueOf(3), String.valueOf(userId), String.valueOf(myMesages)});
            // 3==all members read the certain message
            if (allreads.moveToNext()) {
                if (receipts == allreads.getLong(0)) {
                    ContentValues flagValues = new ContentValues();
                    flagValues.put("sendStatus", Integer.valueOf(3));
                    db.update("message_flags", flagValues, "message_id = ?", new String[]{String.valueOf(myMesages)});

                    EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_flags"}));
                }
            }
            allreads.close();
        }
        return true;
    }

    /**
     * Single-message form of markReadIfAllReceived, with the same bindings and the same
     * comparison.
     */
    public boolean markReadIfAllReceivedById(long userId, long chatId, int siteId, Long messagesRead, long chatId2) {


        SQLiteDatabase db = getWritableDatabase();


        String sql = "select count(_id) from group_member where group_id = ?";

        Cursor results = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        results.moveToNext();

        long receipts = results.getLong(0) - 1; //self does not need to read a post
        results.close();



        sql = "SELECT COUNT(uh._id) FROM user_has_read_message_in_group_chat uh INNER JOIN message_flags mf ON mf.message_id = uh.message_id WHERE mf.sendStatus != ? AND uh.chat_id = ?  AND uh.message_id = ?";

        Cursor allreads = db.rawQuery(sql, new String[]{String.valueOf(3), String.valueOf(userId), String.valueOf(messagesRead)});
        // 3==all members read the certain message
        if (allreads.moveToNext()) {
            if (receipts == allreads.getLong(0)) {
                ContentValues flagValues = new ContentValues();
                flagValues.put("sendStatus", Integer.valueOf(3));
                db.update("message_flags", flagValues, "message_id = ?", new String[]{String.valueOf(messagesRead)});

                EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_flags"}));
            }
        }
        allreads.close();
        return true;
    }


    /**
     * Wraps the flag row in a Visit. The constructor takes message_id, unread_flag, sendStatus and
     * readConfirmationStatus in that order, and saveMessageFlags reads them back as timestamp,
     * rating, score and count.
     */
    public Visit getMessageFlags(long messageId) {

        SQLiteDatabase db = getReadableDatabase();
        String selection = "message_id = ?";
        String[] selectionArgs = {String.valueOf(messageId)};
        Cursor cursor = db.query("message_flags", new String[] {"_id", "unread_flag", "sendStatus", "readConfirmationStatus"},
                selection, selectionArgs,
                null, null, null);

        Visit visit = null;

        if (cursor.moveToNext()) {
            visit = new Visit (messageId, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
            visit.setId(Long.valueOf(cursor.getLong(0)));
        }

        cursor.close();

        return visit;
    }

    /**
     * Returns message _ids whose sendStatus is 2, in table order.
     */
    public ArrayList<Long> getPendingMessageIds() {
        ArrayList<Long> result = new ArrayList<Long>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query("message_flags", new String[]{"message_id"}, "sendStatus = ?", new String[] {String.valueOf(2)}, null, null, null);

        while (c.moveToNext()) {
            result.add(c.getLong(0));
        }

        c.close();

        return result;
    }


    /**
     * Returns the timestamp, in seconds, of the newest message in the chat whose flag row has
     * unread_flag 0, or -1 when there is none or the query throws. It is read with getInt.
     */
    public int getLastUnreadTimestamp(long chatId) {

        SQLiteDatabase db = getReadableDatabase();
        int result = -1;

        try {

            String sql = "SELECT m.timestamp FROM message m join message_flags mf ON mf.message_id = m._id JOIN chat c ON c._id = m.chat_id WHERE chat_id = ? AND unread_flag = 0 ORDER BY timestamp DESC LIMIT 1";

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(chatId)});

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Message _ids in one chat sent by the given pair with the given sendStatus; == is SQLite's
     * equality operator, the same as =.
     */
    public ArrayList<Long> getOutgoingMessageIds(long keyId, int siteId, long chatid, int status) {
        ArrayList<Long> result = new ArrayList<Long>();

        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT mf.message_id from message_flags mf INNER JOIN message m ON m._id = mf.message_id INNER JOIN chat c ON m.chat_id = c._id  WHERE m.senderId = ? AND m.senderSiteId = ? AND sendStatus == ? AND m.chat_id = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(keyId), String.valueOf(siteId), String.valueOf(status), String.valueOf(chatid)});

        while (c.moveToNext()) {
            result.add(c.getLong(0));
        }

        c.close();

        return result;
    }


    /**
     * For each id, writes sendStatus 3 and calls setMessageReadDate with the chatId argument. One
     * change event is posted after the loop, and true is returned even when nothing matched.
     */
    public boolean markMessagesRead(List<Long> ids, long chatId) {
        SQLiteDatabase db = getWritableDatabase();

        for (long messageId: ids) {
            ContentValues values = new ContentValues();
            values.put("sendStatus", Integer.valueOf(3));
            db.update("message_flags", values, "message_id = ?", new String[]{String.valueOf(messageId)});
            setMessageReadDate(messageId, chatId);
         }

        EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_flags"}));

        return true;
    }



    /**
     * Writes sendStatus 4 on an existing flag row. It inserts nothing, so a message without a flag
     * row returns false.
     */
    public boolean markMessageFailed(long id) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("sendStatus", Integer.valueOf(4));
        String whereClause = "message_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        int rowsAffected = db.update("message_flags", values, whereClause, whereArgs);
        if (rowsAffected > 0) {
            result = true;
        }
        if (result) {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_flags"}));
        }
        else {
            Log.e("DB", "error inserting or updating a row in message_flags");
        }
        return result;
    }


    /**
     * Single-id variant of markMessagesRead. It returns true and posts the change even when no
     * flag row matched.
     */
    public boolean markMessageRead(Long id, long chatId) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("sendStatus", Integer.valueOf(3));
        String whereClause = "message_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        db.update("message_flags", values, whereClause, whereArgs);

        setMessageReadDate(id.longValue(), chatId);

        result = true;
        EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_flags"}));
        return result;
    }


    /**
     * Upserts a message_flags row from a Visit whose timestamp carries the message _id, rating the
     * unread_flag, score the sendStatus and count the readConfirmationStatus. With no id set, it
     * first looks the row up by message_id, which the UNIQUE constraint limits to one, and stores
     * the found id on the Visit so later saves update directly.
     */
    public boolean saveMessageFlags(Visit messageFlags) {
        SQLiteDatabase db = getWritableDatabase();

        boolean result = false;
        // Lookup and write share one transaction, so another writer cannot insert a row for the
        // same message in between.
        db.beginTransaction();
        try {
            Long id = messageFlags.getId();

            if (id == null) {
                Cursor c = db.query("message_flags", new String[]{"_id"}, "message_id = ?", new String[]{String.valueOf(messageFlags.getTimestamp())}, null, null, null);
                if (c.moveToNext()) {
                    id = c.getLong(0);
                    messageFlags.setId(id);
                }
                c.close();
            }

            ContentValues values = new ContentValues();
            values.put("message_id", messageFlags.getTimestamp());
            values.put("unread_flag", messageFlags.getRating());
            values.put("sendStatus", messageFlags.getScore());
            values.put("readConfirmationStatus", messageFlags.getCount());
            // No existing row: insert. A second insert for the same message_id would fail on the
            // UNIQUE constraint.
            if (id == null) {
                // INSERT
                Long rowId = db.insert("message_flags", null, values);
                if (rowId != -1) {
                    result = true;
                    Log.d("DB", "successfully INSERTed a row in message_flags, got id: " + rowId);
                    messageFlags.setId(rowId);
                }
                else {
                    Log.e("DB", "failed to INSERT a row in message_flags, rval = " + rowId);
                }
            }
            else {
                // UPDATE
                int rowsAffected = db.update("message_flags", values, "_id = ?", new String[] {String.valueOf(messageFlags.getId())});
                if (rowsAffected == 1) {
                    result = true;
                    Log.d("DB", "successfully UPDATEd row with _id " + messageFlags.getId() + " into message_flags");
                }
                else {
                    Log.e("DB", "failed to UPDATE a row in message_flags, message _id = " + messageFlags.getId() + ", affected rows = " + rowsAffected);
                }
            }

            // Commits only on success; otherwise endTransaction discards the work.
            if (result) {
                db.setTransactionSuccessful();
            }
        }
        finally {
            db.endTransaction();
        }
        if (result) {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_flags"}));
        }
        else {
            Log.e("DB", "error inserting or updating a row in message_flags");
        }
        return result;
    }


    /**
     * Returns the first attachment link of the message with its StoredFile, or null when there is
     * no link, when the file_store row is gone, or when the Attachment constructor throws.
     */
    public Attachment getAttachment(IMessage message) {

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT ma._id, ma.type, ma.file_store_id FROM message_attachment ma WHERE ma.message_id = ?";

        Attachment result = null;
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(message.getId())});

        if (cursor.moveToNext()) {
            StoredFile file = null;
            try {
                file = getFileById(cursor.getLong(2));
                if (file != null) {
                    result = new Attachment(message.getId(),
                            cursor.getInt(1), file);
                    result.setId(cursor.getLong(0));
                }

            } catch (ModelException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        return result;

    }

    /**
     * Removes only the link row; the file_store row and the file on disk stay. Returns true
     * without checking how many rows were deleted.
     */
    public boolean deleteAttachment(Attachment attachment) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("message_attachment", "_id = ?", new String[] {String.valueOf(attachment.getId())});
        EventBus.getDefault().post(createTableChangeEvent(new String[]{"message_attachment"}));
        return true;
    }

    /**
     * Wraps table names in the StringArrayHolder posted on the EventBus. Varargs let callers pass
     * one name or an array.
     */
    private StringArrayHolder createTableChangeEvent(String... args) {
        return new StringArrayHolder(args);
    }

	/**
	 * Table names used by the message, chat, shake and request methods below. They must match the
	 * CREATE TABLE statements in onCreate.
	 */
	public final static String TABLE_CHAT = "chat";
	public final static String TABLE_MESSAGE = "message";
	public final static String TABLE_ATTACHMENT = "message_attachment";
	public final static String TABLE_FLAG = "message_flags";
	public final static String TABLE_OLD_SHAKES = "old_shakes";
	public final static String TABLE_INCOMING_SHAKES = "incoming_shakes";
	public final static String TABLE_INCOMING_SEXY_REQUESTS = "incoming_sexy_requests";
	public final static String TABLE_LOOK_AROUND_REQUESTS = "look_around_requests";
	public final static String TABLE_USER = "user";

	/**
	 * Column name for Chat
	 */
	public final static String BaseColumns_ID = "_id";
	public final static String Chat_userId = "userId";
	public final static String Chat_siteId = "siteId";
	public final static String Chat_type = "type";
	public final static String Chat_hidden = "hidden";
	
	/**
	 * Column name for Message
	 */
	public final static String Message_id = "messageId";
	public final static String Message_siteId = "messageSiteId";
	public final static String Message_chatId = "chat_id";
	public final static String Message_contentType = "contentType";
	public final static String Message_content = "content";
	public final static String Message_senderId = "senderId";
	public final static String Message_senderSiteId = "senderSiteId";
	public final static String Message_timestamp = "timestamp";
	public final static String Message_readDate = "readDate";

	/**
	 * Column name for Message Attachment
	 */
	public final static String Attachment_type = "type";
	public final static String Attachment_messageId = "message_id";
	public final static String Attachment_fileStoreId = "file_store_id";
	
	/**
	 * Column name for Attachment Flag
	 */
	public final static String AttachmentFlag_messageId = "message_id";
	public final static String AttachmentFlag_unreadFlag = "unread_flag";
	
	/**
	 * Column name for OldShake
	 */
	public final static String OldShake_userId = "userId";
	/**
	 * These names are reused for incoming_shakes, incoming_sexy_requests and look_around_requests,
	 * which share the userId, siteId and timestamp column names.
	 */
	public final static String OldShake_siteId = "siteId";
	public final static String OldShake_timestamp = "timestamp";
	public final static String OldShake_latitude = "latitude";
	public final static String OldShake_longitude = "longitude";
	public final static String OldShake_distance = "distance";
	
	/**
	 * Column name for User
	 */
	public final static String User_userId = "userId";
	public final static String User_siteId = "siteId";
	
	/**
	 * Column name for Group Vcard
	 */
	public final static String GroupVcard_groupId = "groupId";
	public final static String GroupVcard_groupSiteId = "groupSiteId";
	

	/**
	 * Upserts chats by type/userId/siteId inside one transaction. An update that sets type to its
	 * own value serves as an existence test; then either the existing _id is read back or a new
	 * row is inserted. A failed insert ends the loop and rolls back the batch, so if the second of
	 * three new chats fails, none of the three is stored.
	 */
	public boolean saveChats(ArrayList<Chat> chats) {
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		boolean status = true;
		try {
			for (Chat chat : chats) {
				ContentValues cv = new ContentValues();
				cv.put(Chat_type, chat.getType());

				// Writing type back to the value it was matched on changes nothing, but the return
				// value counts the matching rows.
				int affectedRows = sqdb.update(TABLE_CHAT, // table
						cv, // content values
						Chat_type + " = ? AND " + Chat_userId + " = ? AND " + Chat_siteId + " = ?", // WHERE clause
						new String[] { String.valueOf(chat.getType()), String.valueOf(chat.getUserId()), String.valueOf(chat.getSiteId()) } // WHERE clause parameters
						);
				// No match: the key columns are added to the same values and the row is inserted.
				if (affectedRows == 0) {
					cv.put(Chat_userId, chat.getUserId());
					cv.put(Chat_siteId, chat.getSiteId());
					long rid = sqdb.insert(TABLE_CHAT, // table
											null, // nullColumnHack
											cv); // content values
					if (rid != -1) {
						Log.d("DB", "successfully INSERTed a row in " + TABLE_CHAT);
						chat.setId(Long.valueOf(rid));
						continue;
					}
				} else if (affectedRows > 0) {
					// Reads back the _id of the existing row so the Chat object carries its local
					// id.
					Cursor cursor = sqdb.rawQuery("SELECT " + BaseColumns_ID + " FROM " + TABLE_CHAT + " WHERE " + Chat_type + " = ? AND " + Chat_userId
							+ " = ? AND " + Chat_siteId + " = ?", new String[] { String.valueOf(chat.getType()), String.valueOf(chat.getUserId()), String.valueOf(chat.getSiteId()) });
					if (cursor.moveToNext()) {
						chat.setId(Long.valueOf(cursor.getLong(0)));
					}
					cursor.close();
					Log.d("DB", "successfully UPDATEd a row into " + TABLE_CHAT);
					continue;
				}
				// Reached only when the insert returned -1.
				status = false;
				// stop transaction
				break;
			}
			// everything went as expected
			if (status) {
				sqdb.setTransactionSuccessful();
			}
		} finally {
			sqdb.endTransaction();
		}
		if (status) {
			EventBus.getDefault().post(createTableChangeEvent(TABLE_CHAT));
		} else {
			Log.e("DB", "error inserting or updating a row in " + TABLE_CHAT);
		}
		return status;
	}

	/**
	 * Lets callers trigger a chat list refresh without writing anything.
	 */
	public void notifyChatsChanged() {
		EventBus.getDefault().post(createTableChangeEvent(TABLE_CHAT));
	}

	/**
	 * Resolves a ChatRecord's local _id from its chat user, site and type, or returns null when
	 * the chat is not stored.
	 */
	private Long queryChatId(SQLiteDatabase sqdb, ChatRecord chat) {
		Log.d("DB", "Querying database ID for chat: " + chat.toString());
		Long databaseId = null;
		Cursor cursor = sqdb.query(TABLE_CHAT, // db
				new String[] { BaseColumns_ID }, // column
				Chat_userId + " = ? AND " + Chat_siteId + " = ? AND " + Chat_type + " = ?", // selections
				new String[] { String.valueOf(chat.getChatUserId()), String.valueOf(chat.getChatSiteId()), String.valueOf(chat.getType()) }, // selection args
				null, // group by
				null, // having
				null); // order by
		if (cursor.moveToNext()) {
			databaseId = Long.valueOf(cursor.getLong(0));
		}
		cursor.close();

		return databaseId;
	}

	/**
	 * Clears unread_flag on the chat's unread messages and lowers chatBadgeCount by the number of
	 * rows changed, so 4 unread messages reduce the badge by 4. Binding 1 in the WHERE limits the
	 * update to rows still unread, which keeps the decrement equal to the real change.
	 */
	public boolean markChatRead(long chatId) {
		SQLiteDatabase sqdb = getWritableDatabase();
				
		Log.d("DB", "setChatRead: setting all messages to read in chat " + chatId);
		ContentValues cv = new ContentValues();
		cv.put(AttachmentFlag_unreadFlag, 0);
		
		int affectedRows = sqdb.update(TABLE_FLAG, // table
										cv, // content values
										AttachmentFlag_unreadFlag + " = ? AND " + AttachmentFlag_messageId + " IN ( SELECT "+BaseColumns_ID+" FROM "+TABLE_MESSAGE+" WHERE "+Message_chatId+" = ? )",
												new String[] { String.valueOf(1), String.valueOf(chatId) });
		// update badge count
		Utils.decrementBadgeCount(this.preferences, affectedRows, this.context, "chatBadgeCount");
		
		// notify that flags table has changed
		EventBus.getDefault().post(createTableChangeEvent(TABLE_FLAG));

		return true;
	}
	
	/**
	 * Same as markChatRead across all chats. The IN subquery skips flag rows whose message no
	 * longer exists, so those are neither cleared nor subtracted from the badge.
	 */
	public boolean markAllChatsRead() {
		SQLiteDatabase sqdb = getWritableDatabase();
				
		Log.d("DB", "setAllChatRead: setting all messages to read");
		ContentValues cv = new ContentValues();
		cv.put(AttachmentFlag_unreadFlag, 0);
		
		int affectedRows = sqdb.update(TABLE_FLAG, // table
										cv, // content values
										AttachmentFlag_unreadFlag + " = ? AND " + AttachmentFlag_messageId + " IN ( SELECT "+BaseColumns_ID+" FROM "+TABLE_MESSAGE+")",
												new String[] { String.valueOf(1) });
		// update badge count
		Utils.decrementBadgeCount(this.preferences, affectedRows, this.context, "chatBadgeCount");
		
		// notify that flags table has changed
		EventBus.getDefault().post(createTableChangeEvent(TABLE_FLAG));

		return true;
	}
	
	/**
	 * Counts unread messages in chats with hidden = 1.
	 */
	public int getUnreadHiddenCount() {
		SQLiteDatabase sqdb = getReadableDatabase();
		int result = 0;

		Cursor cursor = sqdb.rawQuery("SELECT COUNT(*) AS unread_count FROM " + TABLE_CHAT + " c " + "INNER JOIN " + TABLE_MESSAGE
				+ " m ON c." + BaseColumns_ID + " = m." + Message_chatId + " " + "INNER JOIN " + TABLE_FLAG + " mf ON mf." + AttachmentFlag_messageId
				+ " = m." + BaseColumns_ID + " " + "WHERE mf." + AttachmentFlag_unreadFlag + " = ? AND c."+Chat_hidden+" = 1",
				new String[] { String.valueOf(1) });
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		cursor.close();

		return result;
	}

	/**
	 * Counts unread messages of one chat, using the same joins as getUnreadHiddenCount.
	 */
	public int getUnreadCount(long chatId) {
		SQLiteDatabase sqdb = getWritableDatabase();
		int result = 0;

		Cursor cursor = sqdb.rawQuery("SELECT COUNT(*) AS unread_count FROM " + TABLE_CHAT + " c " + "INNER JOIN " + TABLE_MESSAGE
				+ " m ON c." + BaseColumns_ID + " = m." + Message_chatId + " " + "INNER JOIN " + TABLE_FLAG + " mf ON mf." + AttachmentFlag_messageId
				+ " = m." + BaseColumns_ID + " " + "WHERE mf." + AttachmentFlag_unreadFlag + " = ? "
				+ " AND c." + BaseColumns_ID + " = ?",
				new String[] { String.valueOf(1), String.valueOf(chatId) });
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}

		cursor.close();

		return result;
	}
	
	/**
	 * Lists each unread message with its chat type and a display name: the group name for group
	 * chats, else the sender's username, else the literal '(null)'. Ordered by _id ascending,
	 * which is insertion order.
	 */
	public Cursor getUnreadMessages() {
		SQLiteDatabase sqdb = getReadableDatabase();
		
		Cursor cursor = sqdb.rawQuery(""
				+ "SELECT " + "m._id, " + "m.chat_id, " + "c.type, "
				
				+ "COALESCE("+"g.name, "+"u.username, "+"'(null)'"+") as name, "
				+ "m.contentType, " + "m.content, "
				+ "   COALESCE("+"g.avatarFilename, "+"u.avatarFilename, "+"NULL"+") AS avatarFilename "
						
				+ "FROM " + TABLE_MESSAGE + " m " + "INNER JOIN " + TABLE_CHAT + " c ON m." + Message_chatId + " = c." + BaseColumns_ID + " " + "INNER JOIN "
				+ TABLE_FLAG + " mf ON m." + BaseColumns_ID + " = mf." + AttachmentFlag_messageId + " " 
				
				+ "LEFT JOIN "+TABLE_USER+" u ON m."+Message_senderId+" = u."+User_userId+" AND m."+Message_senderSiteId+" = u."+User_siteId+" "
				+ "LEFT JOIN groups g ON c."+Chat_type+" = 1 AND c."+Chat_userId+" = g."+GroupVcard_groupId+" AND c."+Chat_siteId+" = g."+GroupVcard_groupSiteId+" "
				
				+ "WHERE mf." + AttachmentFlag_unreadFlag + " = " + String.valueOf(1) + " ORDER BY m._id asc", null);

		return cursor;
	}

	/**
	 * Stores a batch of messages into one chat. The chat _id is resolved first, outside the
	 * transaction. Then each message without an _id is matched to an existing row by remote id,
	 * and is inserted or updated. New rows also get a flag row built from lastVisit and may raise
	 * chatBadgeCount. After a commit, updateChat refreshes last_message_id and a message change
	 * event is posted.
	 */
	public boolean saveMessages(ArrayList<IMessage> messages, ChatRecord chatRecord, Visit lastVisit) {
		SQLiteDatabase sqdb = getWritableDatabase();
		
		if(chatRecord.getId() == null) {
			Long chatId = queryChatId(sqdb, chatRecord);
			if(chatId == null) {
				Log.e("DB", "Can't get database id of chat " + chatRecord.toString());
				return false;
			} else {
				chatRecord.setId(chatId);
			}
		}
		
		sqdb.beginTransaction();
		boolean status = true;
		try {
			for (IMessage message : messages) {
				
				Long _id = message.getId();
				
				// The lookup by remote id is skipped when either part of the pair equals the
				// default pair, so such messages without an _id are inserted as new rows.
				if(_id == null && message.getMessageId() != Defaults.ContentDefaults.defaultIdPair().getId() && message.getMessageSiteId() != Defaults.ContentDefaults.defaultIdPair().getSiteId()) {
					// no database _id set -> database lookup necessary
					Log.d("DB", "Querying message _id from database");
					
					Cursor cursor = sqdb.query(TABLE_MESSAGE, // db
									new String[]{BaseColumns_ID}, // column
									Message_id + " = ? AND " + Message_siteId +" = ?", // selections
									new String[]{String.valueOf(message.getMessageId()), String.valueOf(message.getMessageSiteId())}, // selection args
									null, // group by
									null, // having
									null); // order by
					if(cursor.moveToNext()) {
						_id = Long.valueOf(cursor.getLong(0));
						message.setId(_id);
					}
					
					cursor.close();
				}
				
				ContentValues cv = new ContentValues();
				cv.put(Message_id, message.getMessageId());
				cv.put(Message_siteId, message.getMessageSiteId());
				cv.put(Message_contentType, message.getContentType());
				cv.put(Message_senderId, message.getSenderId());
				cv.put(Message_senderSiteId, message.getSenderSiteId());
				// Milliseconds are cut to whole seconds, so 12345678999 ms is stored as 12345678.
				cv.put(Message_timestamp, message.getTimestamp().getTime() / 1000);
				// Flag 0 is Base64.DEFAULT, matching the decoders in getMessage and
				// getMessageByIds.
				cv.put(Message_content, Base64.encodeToString(message.getContent(), 0));
				cv.put(Message_chatId, chatRecord.getId());
				
				if (_id == null) {
					// insert if there is no database _id
					Long rval = sqdb.insert(TABLE_MESSAGE, // table
											null, // nullColumnHack
											cv); // content values
					
					if (rval != -1) {
						Log.d("DB", "successfully INSERTed a row in " + TABLE_MESSAGE + ", got id: " + rval);
						message.setId(rval);
						// lastVisit serves as a template: its timestamp is overwritten with the
						// new message _id and then copied into a fresh Visit for saveMessageFlags.
						// The caller's lastVisit therefore ends up holding the last inserted _id.
						lastVisit.setTimestamp(rval);
						
						Visit msgFlagVisit = new Visit(Long.valueOf(lastVisit.getTimestamp()), lastVisit.getRating(), lastVisit.getScore(), lastVisit.getCount());
						// saveMessageFlags opens a nested transaction on the same connection,
						// which Android allows. Its result is not checked here.
						saveMessageFlags(msgFlagVisit);
						
						boolean isChatHidden = isChatHidden(chatRecord.getId());
						boolean openHiddenChats = isChatHidden && preferences.getBoolean("show_hidden_chats");
						boolean markBadgeCounter = lastVisit.getRating() == 1
								&& (!isChatHidden 
									|| ( isChatHidden && openHiddenChats ));
						// only count if ...
						// ... is a new visit
						// AND
						// ( ... chat is not hidden
						//   OR
						//   ( ... chat is hidden AND openHiddenChats is true ) )
						if(markBadgeCounter) {
							// Incremented once per inserted message that passes the test above, so
							// three new unread messages in a visible chat add 3.
							Utils.incrementBadgeCount(this.preferences, this.context, "chatBadgeCount");
						}
					} else {
						status = false;
						Log.e("DB", "failed to INSERT a row in "+TABLE_MESSAGE+", rval = " + rval);
						break;
					}
				} else {
					// update if there is a database _id
					int affectedRows = sqdb.update(TABLE_MESSAGE, cv, BaseColumns_ID + " = ?", new String[] { String.valueOf(message.getId()) });
					
					// An update that matches no row, such as an _id deleted meanwhile, fails and
					// rolls back the whole batch.
					if (affectedRows == 1) {
						Log.d("DB", "successfully UPDATEd row with _id " + message.getId() + " into " + TABLE_MESSAGE);
					} else {
						status = false;
						Log.e("DB", "failed to UPDATE a row in "+TABLE_MESSAGE+", message _id = " + message.getId() + ", affected rows = " + affectedRows);
						break;
					}
				}
			}

			if (status) {
				sqdb.setTransactionSuccessful();
			}

		} finally {
			sqdb.endTransaction();
		}

		if (status) {
			// Runs after endTransaction, so the last-message query sees the committed rows.
			updateChat(chatRecord);
			EventBus.getDefault().post(createTableChangeEvent(TABLE_MESSAGE));
		} else {
			Log.e("DB", "error inserting or updating a row in " + TABLE_MESSAGE);
		}

		return status;
	}
	
	/**
	 * Wraps one message in a list so it takes the same path as a batch.
	 */
	public boolean saveMessage(IMessage message, ChatRecord chat, Visit lastVisit) {
		ArrayList<IMessage> messages = new ArrayList<IMessage>();
		messages.add(message);
		return saveMessages(messages, chat, lastVisit);
	}
	
	/**
	 * Writes readDate for one message _id in its own transaction and stores the value as given,
	 * with no unit conversion. Returns false unless exactly one row changed.
	 */
	public boolean setMessageReadDate(long message_id, long readDate) {
		boolean status = false;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(Message_readDate, readDate);
			int affectedRows = sqdb.update(TABLE_MESSAGE, cv, BaseColumns_ID + " = ?", new String[] { String.valueOf(message_id) });
			
			if (affectedRows == 1) {
				Log.d("DB", "successfully UPDATEd row column " + Message_readDate + " with _id " + message_id + " into " + TABLE_MESSAGE);
				status = true;
			} else {
				Log.e("DB", "failed to UPDATE a row column "+Message_readDate+" in "+TABLE_MESSAGE+", message _id = " + message_id + ", affected rows = " + affectedRows);
			}
			
			if (status) {
				sqdb.setTransactionSuccessful();
			}
			
		} finally {
			sqdb.endTransaction();
		}

		return status;
	}

	public boolean saveAttachment(IAttachment attachment) {
		// Converts the IAttachment into a model Attachment, using the message's _id and its
		// content type as the attachment type, then upserts it. A ModelException yields false.
		boolean status = false;
		try {
			status = upsertAttachment(new Attachment(attachment.getMessage().getId(), attachment.getMessage().getContentType(), toStoredFile(attachment.getFile())));
		} catch (ModelException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Finds an existing link by type and message_id when no _id is set. It resolves the file_store
	 * _id from the StoredFile or, if that is unset, from its remote id pair, then inserts or
	 * updates without a transaction.
	 */
	public boolean upsertAttachment(Attachment a) {
		SQLiteDatabase sqdb = getWritableDatabase();
		boolean status = true;
		Long _id = a.getId();

		if (_id == null) {
			// try query
			Log.d("DB", "Querying attachment _id from database");

			Cursor cursor = sqdb.query(TABLE_ATTACHMENT, // db
					new String[] { BaseColumns_ID, Attachment_fileStoreId }, // column
					Attachment_type + " = ? AND " + Attachment_messageId + " = ?", // selections
					new String[] { String.valueOf(a.getType()), String.valueOf(a.getMessageId()) }, // selection args
					null, // group by
					null, // having
					null); // order by
			if (cursor.moveToNext()) {
				_id = Long.valueOf(cursor.getLong(0));
				a.setId(_id);
			}
			// free resources
			cursor.close();
		}

		ContentValues cv = new ContentValues();
		cv.put(Attachment_type, a.getType());
		cv.put(Attachment_messageId, a.getMessageId());
		if (a.getFile().getId() != null) {
			cv.put(Attachment_fileStoreId, a.getFile().getId());
		} else {
			// getFileStoreId returns null when no row has the pair. The NOT NULL file_store_id
			// column then rejects the insert, which returns -1, and the method reports false.
			cv.put(Attachment_fileStoreId, getFileStoreId(a.getFile().getRemoteId(), a.getFile().getPosition()));
		}

		if (_id == null) {
			// insert if there is no database _id
			Long rval = sqdb.insert(TABLE_ATTACHMENT, // table
					null, // nullColumnHack
					cv); // content values

			if (rval != -1) {
				Log.d("DB", "successfully INSERTed a row in " + TABLE_ATTACHMENT + ", got id: " + rval);
				a.setId(rval);
			} else {
				status = false;
				Log.e("DB", "failed to INSERT a row in "+TABLE_ATTACHMENT+", rval = " + rval);
			}
		} else {
			// update if there is a database _id
			int affectedRows = sqdb.update(TABLE_ATTACHMENT, cv, BaseColumns_ID + " = ?", new String[] { String.valueOf(a.getId()) });

			if (affectedRows == 1) {
				Log.d("DB", "successfully UPDATEd row with _id " + a.getId() + " into " + TABLE_ATTACHMENT);
			} else {
				status = false;
				Log.e("DB", "failed to UPDATE a row in "+TABLE_ATTACHMENT+", message _id = " + a.getId() + ", affected rows = " + affectedRows);
			}
		}

		if (status) {
			EventBus.getDefault().post(createTableChangeEvent(TABLE_ATTACHMENT));
		} else {
			Log.e("DB", "error inserting or updating a row in " + TABLE_ATTACHMENT);
		}

		return status;
	}

	/**
	 * Replaces the whole old_shakes table in one transaction. An exception returns false after
	 * endTransaction rolls back the delete, so the old rows survive. Insert results of -1 are
	 * logged but do not fail the batch, and no change event is posted.
	 */
	public boolean replaceOldShakes(ArrayList<Checkin> matches) {		
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			int affected = sqdb.delete(TABLE_OLD_SHAKES, null, null);
			Log.d("DB", "DELETEd "+affected+" rows from "+TABLE_OLD_SHAKES);
			
			for(Checkin c : matches) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, c.getUserId());
				cv.put(OldShake_siteId, c.getSiteId());
				cv.put(OldShake_timestamp, c.getTimestamp().getTime() / 1000);
				cv.put(OldShake_latitude, c.getLatitude());
				cv.put(OldShake_longitude, c.getLongitude());
				cv.put(OldShake_distance, c.getDistance());
				
				Long rid = sqdb.insert(TABLE_OLD_SHAKES, // table
						null, // nullColumnHack
						cv);
				
				Log.d("DB", "INSERTed a row in "+TABLE_OLD_SHAKES+", new id is "+rid);
			}
			
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			sqdb.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Appends one shake match in its own transaction; duplicates are not checked.
	 */
	public boolean insertOldShake(Checkin c) {
		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			ContentValues cv = new ContentValues();
			cv.put(OldShake_userId, c.getUserId());
			cv.put(OldShake_siteId, c.getSiteId());
			cv.put(OldShake_timestamp, c.getTimestamp().getTime() / 1000);
			cv.put(OldShake_latitude, c.getLatitude());
			cv.put(OldShake_longitude, c.getLongitude());
			cv.put(OldShake_distance, c.getDistance());
			
			Long rid = sqdb.insert(TABLE_OLD_SHAKES, // table
					null, // nullColumnHack
					cv);
			
			Log.d("DB", "INSERTed a row in "+TABLE_OLD_SHAKES+", new id is "+rid);
			
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			sqdb.endTransaction();
		}
		
		return status;
	}

	/**
	 * Same replace pattern for incoming_shakes. Afterwards requestBadgeCount is recomputed with
	 * countNewRequests, using requests_last_viewed and defaulting to 0, so any request with a
	 * positive timestamp counts as new.
	 */
	public boolean replaceIncomingShakes(ArrayList<IncomingRequest> requests) {
		
		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			int affected = sqdb.delete(TABLE_INCOMING_SHAKES, null, null);
			Log.d("DB", "DELETEd "+affected+" rows from "+TABLE_INCOMING_SHAKES);
			
			for(IncomingRequest m : requests) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, m.getUserId());
				cv.put(OldShake_siteId, m.getSiteId());
				cv.put("message", m.getText());
				cv.put(OldShake_timestamp, m.getDate().getTime() / 1000);
				
				Long rid = sqdb.insert(TABLE_INCOMING_SHAKES, // table
						null, // nullColumnHack
						cv);
				
				Log.d("DB", "INSERTed a row in "+TABLE_INCOMING_SHAKES+", new id is "+rid);
			}
			
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			sqdb.endTransaction();
		}
		
		if(status) {
			Long lastViewed = preferences.getLong( "requests_last_viewed" );
			if(lastViewed == null) lastViewed = Long.valueOf(0L);
			Utils.setBadgeCount( this.preferences, this.context, "requestBadgeCount", countNewRequests(lastViewed));
			EventBus.getDefault().post(createTableChangeEvent(TABLE_INCOMING_SHAKES));
		}
		
		return status;
	}
	
	/**
	 * Replaces incoming sexy requests. Each triple is userId, siteId and date, and the date is
	 * stored in seconds.
	 */
	public boolean replaceIncomingSexyRequests(ArrayList<Triple<Long, Integer, Date>> requests) {
		
		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			int affected = sqdb.delete(TABLE_INCOMING_SEXY_REQUESTS, null, null);
			Log.d("DB", "DELETEd "+affected+" rows from "+TABLE_INCOMING_SEXY_REQUESTS);
			
			for(Triple<Long, Integer, Date> m : requests) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, m.first);
				cv.put(OldShake_siteId, m.second);
				cv.put(OldShake_timestamp, m.third.getTime() / 1000);
				
				Long rid = sqdb.insert(TABLE_INCOMING_SEXY_REQUESTS, // table
						null, // nullColumnHack
						cv);
				
				Log.d("DB", "INSERTed a row in "+TABLE_INCOMING_SEXY_REQUESTS+", new id is "+rid);
			}
			
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			sqdb.endTransaction();
		}
		
		if(status) {
			Long lastViewed = preferences.getLong( "requests_last_viewed" );
			if(lastViewed == null) lastViewed = Long.valueOf(0L);
			Utils.setBadgeCount( this.preferences, this.context, "requestBadgeCount", countNewRequests(lastViewed));
			EventBus.getDefault().post(createTableChangeEvent(TABLE_INCOMING_SEXY_REQUESTS));
		}
		
		return status;
	}
	
	/**
	 * Replaces incoming_shakes from bare keys and dates, leaving message null, then recomputes the
	 * request badge the same way as replaceIncomingShakes.
	 */
	public boolean replaceIncomingShakeKeys(ArrayList<Triple<Long, Integer, Date>> requests) {
		
		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			int affected = sqdb.delete(TABLE_INCOMING_SHAKES, null, null);
			Log.d("DB", "DELETEd "+affected+" rows from "+TABLE_INCOMING_SHAKES);
			
			for(Triple<Long, Integer, Date> m : requests) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, m.first);
				cv.put(OldShake_siteId, m.second);
				cv.put(OldShake_timestamp, m.third.getTime() / 1000);
				
				Long rid = sqdb.insert(TABLE_INCOMING_SHAKES, // table
						null, // nullColumnHack
						cv);
				
				Log.d("DB", "INSERTed a row in "+TABLE_INCOMING_SHAKES+", new id is "+rid);
			}
			
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			sqdb.endTransaction();
		}
		
		if(status) {
			Long lastViewed = preferences.getLong( "requests_last_viewed" );
			if(lastViewed == null) lastViewed = Long.valueOf(0L);
			Utils.setBadgeCount( this.preferences, this.context, "requestBadgeCount", countNewRequests(lastViewed));
			EventBus.getDefault().post(createTableChangeEvent(TABLE_INCOMING_SHAKES));
		}
		
		return status;
	}
	
	/**
	 * Same pattern for look_around_requests, including the message text and the request badge
	 * update.
	 */
	public boolean replaceLookAroundRequests(ArrayList<IncomingRequest> requests) {

		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();

		try {
			int affected = sqdb.delete(TABLE_LOOK_AROUND_REQUESTS, null, null);
			Log.d("DB", "DELETEd " + affected + " rows from " + TABLE_LOOK_AROUND_REQUESTS);

			for (IncomingRequest m : requests) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, m.getUserId());
				cv.put(OldShake_siteId, m.getSiteId());
				cv.put("message", m.getText());
				cv.put(OldShake_timestamp, m.getDate().getTime() / 1000);

				Long rid = sqdb.insert(TABLE_LOOK_AROUND_REQUESTS, // table
						null, // nullColumnHack
						cv);

				Log.d("DB", "INSERTed a row in " + TABLE_LOOK_AROUND_REQUESTS + ", new id is " + rid);
			}

			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			sqdb.endTransaction();
		}

		if (status) {
			Long lastViewed = preferences.getLong( "requests_last_viewed" );
			if(lastViewed == null) lastViewed = Long.valueOf(0L);
			Utils.setBadgeCount( this.preferences, this.context, "requestBadgeCount", countNewRequests(lastViewed));
			EventBus.getDefault().post(createTableChangeEvent(TABLE_LOOK_AROUND_REQUESTS));
		}

		return status;
	}

    /*
     * Manages the app's SQLite database.
     */
    public boolean replaceLookAroundResults(ArrayList<LookAroundResult> lookAroundResult) {
        // Replaces look_around_results wholesale in one transaction. It posts a change event but
        // leaves the badges alone.
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int affectedRows = db.delete("look_around_results", null, null); // clear old table
            Log.d("DB", "DELETED " + affectedRows + " rows from look_around_results");
            for (LookAroundResult t : lookAroundResult) {
                ContentValues values = new ContentValues();
                values.put("userId", t.getUserId());
                values.put("siteId", t.getSiteId());
                values.put("latitude", t.getLatitude());
                values.put("longitude", t.getLongitude());
                // The result's rank is stored in the gender column, and getLookAroundResultUsers
                // returns it as l.gender.
                values.put("gender", t.getRank());
                long rval = db.insert("look_around_results", null, values);
                Log.d("DB", "INSERTed a row in look_around_results, new id is " + rval);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (success) {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"look_around_results"}));
        }
        return success;
    }

    /**
     * Replaces visitors wholesale, storing last_visited in seconds. Then visitorBadgeCount becomes
     * the number of visitors newer than visitors_last_viewed, which defaults to 0.
     */
    public boolean replaceVisitors(ArrayList<Triple<Long, Integer, Date>> blocks) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int affectedRows = db.delete("visitor", null, null);
            Log.d("DB", "DELETED " + affectedRows + " rows from visitor");
            for (Triple<Long, Integer, Date> t : blocks) {
                ContentValues values = new ContentValues();
                values.put("userId", t.first);
                values.put("siteId", t.second);
                values.put("last_visited", t.third.getTime() / 1000);
                long rval = db.insert("visitor", null, values);
                Log.d("DB", "INSERTed a row in visitor, new id is " + rval);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (success) {
            Long lastViewed = preferences.getLong("visitors_last_viewed");
            if (lastViewed == null)
                lastViewed = 0l;
            Utils.storeBadgeCount(preferences, context, "visitorBadgeCount", countVisitorsSince(lastViewed));

            EventBus.getDefault().post(createTableChangeEvent(new String[]{"visitor"}));
        }
        return success;
    }

    /**
     * Upserts one visitor by userId/siteId inside a transaction. The logged "new id" is the
     * affected row count on update and the row id on insert.
     */
    public boolean saveVisitor(Triple<Long, Integer, Date> block) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            final Cursor cursor = db.rawQuery("Select _id from visitor where userId = ? and siteId = ?",
                    new String[]{
                            String.valueOf(block.first), String.valueOf(block.second)
                    });
            long affectedRows = 0;
            ContentValues values = new ContentValues();
            values.put("userId", block.first);
            values.put("siteId", block.second);
            values.put("last_visited", block.third.getTime() / 1000);
            // The cursor is closed in both branches before writing, so no cursor stays open during
            // the update or insert.
            if (cursor.moveToFirst()) {
                //update
                cursor.close();
                affectedRows = db.update("visitor",
                        values,
                        "userId = ? and siteId = ?",
                        new String[]{
                                String.valueOf(block.first), String.valueOf(block.second)
                        });
                Log.d("DB", "Updated a row in visitor, new id is " + affectedRows);
            } else {
                //insert
                cursor.close();
                affectedRows = db.insert("visitor", null, values);
                Log.d("DB", "INSTERED a row in visitor, new id is " + affectedRows);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (success) {
            Long lastViewed = preferences.getLong("visitors_last_viewed");
            if (lastViewed == null)
                lastViewed = 0l;
            Utils.storeBadgeCount(preferences, context, "visitorBadgeCount", countVisitorsSince(lastViewed));

            EventBus.getDefault().post(createTableChangeEvent(new String[]{"visitor"}));
        }
        return success;
    }

    /**
     * Upserts a user by local _id or, when that is unset, by remote pair. An incoming null
     * avatarFilename is replaced by the stored one, so a known avatar file is kept. On update, a
     * stored non-empty phone number wins over the incoming one; on insert, the incoming number is
     * written.
     */
    public boolean saveUser(IUser user) {
        SQLiteDatabase db = getWritableDatabase();

        Long rval = user.getId();

        if (rval == null) {
            Log.d("DB", "Querying user _id from database");
            //check if user exists
            final Cursor usercursor = db.query("user",
                    new String[]{"_id", "avatarFilename", "phoneNumber"},
                    "userId = ? AND siteId = ?",
                    new String[]{String.valueOf(user.getUserId()), String.valueOf(user.getSiteId())},
                    null, null, null);
            boolean userexists = usercursor.moveToNext();
            if (userexists) {
                rval = usercursor.getLong(0); //use database id
                user.setId(rval);

                if (user.getAvatarFilename() == null) {
                    user.setAvatarFilename(usercursor.getString(1));
                }
            }
            usercursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("status", user.getStatus());
        values.put("userId", user.getUserId());
        values.put("siteId", user.getSiteId());
        values.put("statusMessage", user.getStatusMessage());
        values.put("avatarId", user.getAvatarId());
        values.put("avatarSiteId", user.getAvatarSiteId());
        values.put("facebookId", user.getFacebookId());
        values.put("latitude", user.getLatitude());
        values.put("longitude", user.getLongitude());
        values.put("avatarFilename", user.getAvatarFilename());
        values.put("isOnline", (user.isOnline() ? 1 : 0));

        Date lastOnline = user.getLastOnline();
        // Stored in seconds, which matches the multiplication by 1000 in getUserById.
        values.put("lastOnline", (lastOnline == null ? null : lastOnline.getTime() / 1000));

        values.put("isContact", (user.isContact() ? 1 : 0));

        boolean success = true;
        if (rval == null) { // is not present in database
            values.put("phoneNumber", user.getPhoneNumber());
            rval = db.insert("user", null, values);
            if (rval != -1) {
                Log.d("DB", "successfully INSERTed a row in user, got id: " + rval);
                user.setId(rval);
            } else {
                Log.e("DB", "failed to INSERT a row in user, rval = " + rval);
                success = false;
            }
        } else {
            // getUserPhoneNumber returns an empty string when the row is gone, and null when the
            // stored number is null; both cases fall through to the incoming number.
            String phoneNumber = getUserPhoneNumber(rval);
            if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length() > 0) {
                values.put("phoneNumber", phoneNumber);
            } else {
                values.put("phoneNumber", user.getPhoneNumber());
            }
            long affectedRows = db.update("user",
                    values,
                    "_id = ?", new String[]{String.valueOf(user.getId())});
            if (affectedRows == 1) {
                Log.d("DB", "successfully UPDATEd row with _id " + user.getId() + " into user");
            } else {
                Log.e("DB", "failed to UPDATE a row in user, message _id = " + user.getId() + ", affected rows = " + affectedRows);
                success = false;
            }
        }

        if (success) {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"user"}));
        } else {
            Log.e("DB", "error inserting or updating a row in user");
        }

        return success;
    }

    /**
     * Reads the stored number by local _id, returning "" when no row matches.
     */
    private String getUserPhoneNumber(Long rval) {
        final Cursor usercursor = getWritableDatabase().query("user",
                new String[]{"phoneNumber"},
                "_id = ?",
                new String[]{String.valueOf(rval)},
                null, null, null);
        String phoneNumber = "";
        if (usercursor.moveToNext()) {
            phoneNumber = usercursor.getString(0);
        }
        usercursor.close();
        return phoneNumber;
    }

    /**
     * Upserts a group and, when members is non-null, replaces its member list, all in one
     * transaction. A null list leaves memberships as they are. As in saveUser, a stored
     * avatarFilename fills a null incoming one.
     */
    public boolean saveGroup(Group group, List<Pair<Long, Integer>> members) {
        SQLiteDatabase db = getWritableDatabase();

        Long rval = group.getId(); // get group.id
        if (rval == null) { // cannot get from group, query DB if element already exists
            Log.d("DB", "Querying groups _id from database");
            //check if group exists
            final Cursor groupcursor = db.query("groups",
                    new String[]{"_id", "avatarFilename"},
                    "groupId = ? AND groupSiteId = ? ",
                    new String[]{String.valueOf(group.getGroupId()), String.valueOf(group.getGroupSiteId())},
                    null, null, null);
            boolean groupexists = groupcursor.moveToNext();
            if (groupexists) {
                rval = groupcursor.getLong(0);
                group.setId(rval);

                if (group.getAvatarFilename() == null) {
                    group.setAvatarFilename(groupcursor.getString(1));
                }
            }
            groupcursor.close();

        }

        db.beginTransaction();
        boolean success = true;
        try {
            ContentValues values = new ContentValues();
            values.put("groupId", group.getGroupId());
            values.put("groupSiteId", group.getGroupSiteId());
            values.put("name", group.getName());
            values.put("description", group.getDescription());
            values.put("ownerId", group.getOwnerId());
            values.put("ownerSiteId", group.getOwnerSiteId());
            values.put("avatarId", group.getAvatarId());
            values.put("avatarSiteId", group.getAvatarSiteId());
            values.put("avatarFilename", group.getAvatarFilename());
            if (rval == null) { // element not in db
                rval = db.insert("groups", null, values);
                if (rval != -1) {
                    Log.d("DB", "successfully INSERTed a row in groups, got id: " + rval);
                    group.setId(rval);
                } else {
                    Log.e("DB", "failed to INSERT a row in groups, rval = " + rval);
                    success = false;
                }
            } else { // element already in db, update
                long affectedRows = db.update("groups",
                        values,
                        "_id = ?", new String[]{String.valueOf(group.getId())});
                if (affectedRows == 1) {
                    Log.d("DB", "successfully UPDATEd row with _id " + group.getId() + " into groups");
                } else {
                    Log.e("DB", "failed to UPDATE a row in groups, message _id = " + group.getId() + ", affected rows = " + affectedRows);
                    success = false;
                }
            }

            if (success && members != null) {

                // Members are deleted by local group _id, which is set by now from the lookup or
                // from the insert.
                long affectedRows = db.delete("group_member",
                        "group_id = ?", new String[]{String.valueOf(group.getId())});
                Log.d("DB", "DELETEd " + affectedRows + " rows from group_member");

                for (Pair<Long, Integer> member : members) { //save all members
                    ContentValues memberValues = new ContentValues();
                    memberValues.put("group_id", group.getId());
                    memberValues.put("memberId", member.first);
                    memberValues.put("memberSiteId", member.second);
                    // Member insert results are logged but do not fail the transaction.
                    rval = db.insert("group_member", null, memberValues);
                    Log.d("DB", "INSERTed a row in group_member, new id is " + rval);
                }
            }
            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        // The event names "group", not the table name groups; observers must listen for that
        // string.
        if (success) {
            if (members != null) {
                EventBus.getDefault().post(createTableChangeEvent(new String[]{"group", "group_member"}));
            } else {
                EventBus.getDefault().post(createTableChangeEvent(new String[]{"group"}));
            }
        } else {
            Log.e("DB", "error inserting or updating a row in group or group_member");
        }

        return success;
    }

    /**
     * Inserts one membership row and posts a group_member change. It returns true whatever the
     * insert's row id.
     */
    public boolean addGroupMember(Group group, Pair<Long, Integer> groupMember) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues memberValues = new ContentValues();

        memberValues.put("group_id", group.getId());
        memberValues.put("memberId", groupMember.first);
        memberValues.put("memberSiteId", groupMember.second);

        long rval = db.insert("group_member", null, memberValues);
        Log.d("DB", "INSERTed a row in group_member, new id is " + rval);

        EventBus.getDefault().post(createTableChangeEvent(new String[]{"group_member"}));

        return true;
    }

    /**
     * Newest message time in the chat from anyone other than the given sender pair, or null when
     * there is none. The chat _id is resolved and stored first if it is unset. MAX over no rows
     * returns a single NULL row, which the isNull check handles.
     */
    public Date getLatestMessageDate(Chat chat, long notUserId, int notSiteId) {
        Date latestMessageDate;

        SQLiteDatabase db = getReadableDatabase();

        if (chat.getId() == null) {
            Long chatId = queryChatId(db, chat);
            if (chatId == null) {
                Log.e("DB", "getMostRecentMessageDate: Can't get database id of chat " + chat.toString());
                return null;
            }
            chat.setId(chatId);
        }

        Cursor messageCursor = db.rawQuery("SELECT MAX(timestamp)"
                        + " FROM message WHERE chat_id"
                        + " = ? AND NOT (senderId"
                        + " = ? AND senderSiteId = ?)",
                new String[]{
                        String.valueOf(chat.getId()),
                        String.valueOf(notUserId),
                        String.valueOf(notSiteId)
                });
        latestMessageDate = null;
        if (messageCursor.moveToNext()) {
            if (!messageCursor.isNull(0)) {
                latestMessageDate = new Date(messageCursor.getLong(0) * 1000);
            }
        }
        messageCursor.close();

        return latestMessageDate;
    }

    /**
     * Same as getLatestMessageDate across all chats.
     */
    public Date getLastMessageDate(long notUserId, int notSiteId) {
        Date latestMessageDate;

        SQLiteDatabase db = getReadableDatabase();

        Cursor messageCursor = db.rawQuery("SELECT MAX(timestamp)"
                        + " FROM message WHERE NOT ("
                        + "senderId = ? AND "
                        + "senderSiteId = ?)",
                new String[]{
                        String.valueOf(notUserId),
                        String.valueOf(notSiteId)
                });
        latestMessageDate = null;
        if (messageCursor.moveToNext()) {
            if (!messageCursor.isNull(0)) {
                latestMessageDate = new Date(messageCursor.getLong(0) * 1000);
            }
        }
        messageCursor.close();

        return latestMessageDate;
    }

    /**
     * Oldest message time in the chat, or null when it has no messages; resolves the chat _id
     * first as needed.
     */
    public Date getEarliestChatMessageDate(Chat chat) {
        Date oldestMessageDate;

        SQLiteDatabase db = getReadableDatabase();

        if (chat.getId() == null) {
            Long chatId = queryChatId(db, chat);
            if (chatId == null) {
                Log.e("DB", "getMostRecentMessageDate: Can't get database id of chat " + chat.toString());
                return null;
            }
            chat.setId(chatId);
        }

        Cursor messageCursor = db.rawQuery("SELECT MIN(timestamp)"
                        + " FROM message WHERE chat_id"
                        + " = ? ",
                new String[]{
                        String.valueOf(chat.getId()),
                });
        oldestMessageDate = null;
        if (messageCursor.moveToNext()) {
            if (!messageCursor.isNull(0)) {
                oldestMessageDate = new Date(messageCursor.getLong(0) * 1000);
            }
        }
        messageCursor.close();

        return oldestMessageDate;
    }

    /**
     * Oldest message time overall, or null for an empty table.
     */
    public Date getEarliestMessageDate() {
        Date oldestMessageDate;

        SQLiteDatabase db1 = getReadableDatabase();
        Cursor messageCursor = db1.rawQuery("SELECT MIN(timestamp)"
                        + " FROM message ",
                new String[]{
                });
        oldestMessageDate = null;
        if (messageCursor.moveToNext()) {
            if (!messageCursor.isNull(0)) {
                oldestMessageDate = new Date(messageCursor.getLong(0) * 1000);
            }
        }
        messageCursor.close();

        return oldestMessageDate;
    }

    /**
     * Uses the same label rule as getVisibleChats: username for type 0, group name for type 1,
     * else "(unknown chat <userId>)", for example "(unknown chat 42)". Returns null only when no
     * chat has that _id.
     */
    public String getChatLabel(long chatId) {
        SQLiteDatabase db = getReadableDatabase();

        final Cursor chatCursor = db.rawQuery(
                "SELECT COALESCE(u.username, "
                        + "g.name, "
                        + "'(unknown chat ' || c.userId || ')') AS label"
                        + " FROM chat c"
                        + " LEFT JOIN user u"
                        + " ON c.type = 0"
                        + " AND c.userId = u.userId"
                        + " AND c.siteId = u.siteId"

                        + " LEFT JOIN groups g"
                        + " ON c.type = 1"
                        + " AND c.userId = g.groupId"
                        + " AND c.siteId = g.groupSiteId"

                        + " WHERE c._id = ?",
                new String[]{String.valueOf(chatId)});
        String label = null;
        if (chatCursor.moveToNext()) {
            label = chatCursor.getString(0);
        }
        chatCursor.close();

        return label;
    }

    /**
     * Loads the logged-in pair's pictures of every type, newest first. Columns 6 to 10 are given
     * as one comma-joined string; query() joins projection entries with commas, so the SQL still
     * lists five columns.
     */
    public ArrayList<Picture> getOwnProfilePictures() {
        SQLiteDatabase db = getReadableDatabase();

        Pair<Long, Integer> loginPair = preferences.getLoginPair();
        String loginId = String.valueOf(loginPair.first);
        String loginSiteId = String.valueOf(loginPair.second);


        ArrayList<Picture> result = new ArrayList<Picture>();

        String order_by = "timestamp DESC";
        // Selects the pictures whose userId and siteId match the stored login pair.
        String where = " userId == ? AND siteId == ? ";
        String[] where_args = {loginId, loginSiteId};
        final Cursor picturesCursor = db.query("profile_picture",
                new String[]{"_id", "title", "description", "tags",
                        "is_preview", "timestamp",
                        "file_store_id," +
                                "thumbnail," +
                                "type," +
                                "userId," +
                                "siteId"
                },
                where,
                where_args,
                null, null, order_by);
        while (picturesCursor.moveToNext()) {
            Picture photo = new Picture();
            photo.setOwnerId(picturesCursor.getLong(0));
            photo.setTitle(picturesCursor.getString(1));
            photo.setDescription(picturesCursor.getString(2));
            photo.setTags(picturesCursor.getString(3));
            photo.setShared(picturesCursor.getInt(4) != 0);
            photo.setTimestamp(picturesCursor.getLong(5));

            // Uses the same Picture mapping as getProfilePicture: type to id, userId to albumId,
            // siteId to rating and _id to ownerId.
            photo.setId(picturesCursor.getInt(8));
            photo.setAlbumId(picturesCursor.getLong(9));
            photo.setRating(picturesCursor.getInt(10));

            // The picture is added to the result before its thumbnail is decoded, so a row whose
            // decoding fails below is still returned.
            final StoredFile file = getFileById(picturesCursor.getLong(6));
            if (file != null) {
                photo.setFile(file);
                file.getFullPath(context);
                result.add(photo);
            } else {
                photo = null;
            }
            // Base64.decode throws NullPointerException on a null thumbnail, and that is what
            // sends such rows into the cleanup below. Failures inside the cleanup are swallowed.
            try {
                photo.setData(Base64.decode(picturesCursor.getString(7), Base64.DEFAULT));
            } catch (NullPointerException e) {
                // missing thumbnail or file: remove the broken entry
                try {
                    StoredFile store_file = photo.getFile();
                    this.deleteFileStore(store_file);
                    deleteProfilePicture(photo.getOwnerId());
                    new java.io.File(store_file.getFullPath(context)).delete();
                } catch (Exception e2) {

                }
            }

        }
        picturesCursor.close();

        return result;
    }

    /**
     * Same as getOwnProfilePictures for a given owner and type. The owner fields are set from the
     * arguments instead of from columns.
     */
    public ArrayList<Picture> getProfilePictures(long userId, int siteId, int type) {
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<Picture> result = new ArrayList<Picture>();

        String order_by = "timestamp DESC";
        String where = "userId = ? AND siteId = ? AND type = ?";
        String[] where_args = {String.valueOf(userId), String.valueOf(siteId), String.valueOf(type)};
        final Cursor picturesCursor = db.query("profile_picture",
                new String[]{"_id", "title", "description", "tags",
                        "is_preview", "timestamp",
                        "file_store_id," +
                                "thumbnail"
                },
                where,
                where_args,
                null, null, order_by);
        while (picturesCursor.moveToNext()) {
            Picture photo = new Picture();
            photo.setOwnerId(picturesCursor.getLong(0));
            photo.setTitle(picturesCursor.getString(1));
            photo.setDescription(picturesCursor.getString(2));
            photo.setTags(picturesCursor.getString(3));
            photo.setShared(picturesCursor.getInt(4) != 0);
            photo.setTimestamp(picturesCursor.getLong(5));

            photo.setId(type);
            photo.setAlbumId(userId);
            photo.setRating(siteId);

            final StoredFile file = getFileById(picturesCursor.getLong(6));
            if (file != null) {
                photo.setFile(file);
                file.getFullPath(context);
                result.add(photo);
            } else {
                photo = null;
            }
            try {
                photo.setData(Base64.decode(picturesCursor.getString(7), Base64.DEFAULT));
            } catch (NullPointerException e) {
                // missing thumbnail or file: remove the broken entry
                try {
                    StoredFile store_file = photo.getFile();
                    this.deleteFileStore(store_file);
                    deleteProfilePicture(photo.getOwnerId());
                    new java.io.File(store_file.getFullPath(context)).delete();
                } catch (Exception e2) {

                }
            }
        }
        picturesCursor.close();

        return result;
    }

    /**
     * Deletes this owner's rows of the given type whose _id matches no Picture ownerId in the
     * list. Stored ids 5, 6 and 7 with a list holding 5 and 7 delete 6. The file_store rows of
     * deleted pictures stay. An exception ends the transaction without a commit, and true is
     * returned in both cases.
     */
    public boolean deleteUnusedProfilePictures(long userid, int siteid, int type, ArrayList<Picture> pictures) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            final Cursor cursor = db.rawQuery(
                    "select _id from profile_picture" +
                            " where userId = ? AND " +
                            "siteId = ? AND " +
                            "type = ?",
                    new String[]{
                            String.valueOf(userid),
                            String.valueOf(siteid),
                            String.valueOf(type)});
            while (cursor.moveToNext()) {
                long id_pic = cursor.getLong(0);
                boolean found = false;
                for (Picture pi : pictures) {
                    // ownerId carries the picture's local _id, as set by the loaders.
                    found = id_pic == pi.getOwnerId() ? true : found;
                }
                if (!found) {
                    Log.d("TAG", "File deleted with id " + String.valueOf(id_pic));
                    db.delete("profile_picture",
                            "_id = ?",
                            new String[]{String.valueOf(id_pic)});
                } else {
                    Log.d("DB", "No delete " + String.valueOf(id_pic));
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return true;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Upserts pictures of one owner and type in a transaction. A picture without an _id is matched
     * by owner, type and file_store_id, and the stored preview flag and timestamp fill any nulls
     * on it. Missing timestamps default to the current time in seconds and a missing shared flag
     * to false.
     */
    public boolean saveProfilePictures(long userId, int siteId, int type, ArrayList<Picture> pictures) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (Picture picture : pictures) {
                Long id = picture.getOwnerId();
                if (id == null) {
                    Cursor cursor = db.query("profile_picture", new String[]{"_id", "is_preview",
                                    "timestamp"},
                            "userId = ? AND siteId = ? AND type = ? AND file_store_id = ?",
                            new String[]{String.valueOf(userId), String.valueOf(siteId), String.valueOf(type),
                                    String.valueOf(picture.getFile().getId())}, null, null, null);


                    if (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        picture.setOwnerId(id);
                        if (picture.getShared() == null)
                            picture.setShared(cursor.getInt(1) != 0 ? true : false);
                        if (picture.getTimestamp() == null)
                            picture.setTimestamp(cursor.getLong(2));

                    }

                    cursor.close();
                }


                if (picture.getTimestamp() == null)
                    picture.setTimestamp(System.currentTimeMillis() / 1000);

                if (picture.getShared() == null)
                    picture.setShared(false);

                ContentValues values = new ContentValues();
                values.put("title", picture.getTitle());
                values.put("description", picture.getDescription());
                values.put("tags", picture.getTags());
                values.put("is_preview", picture.getShared() ? 1 : 0);
                values.put("timestamp", picture.getTimestamp());
                values.put("file_store_id", picture.getFile().getId());
                // The Boolean is bound as 1 or 0.
                values.put("liked", picture.isFlagged());
                values.put("like_count", picture.getPosition());


                // The thumbnail is written only when the Picture carries data, so an update
                // without data keeps the stored thumbnail.
                if (picture.getData() != null) {
                    values.put("thumbnail", Base64.encodeToString(picture.getData(), Base64.DEFAULT));

                }

                if (id == null) {

                    values.put("userId", userId);
                    values.put("siteId", siteId);
                    values.put("type", type);

                    Long rval = db.insert("profile_picture", null, values);
                    if (rval != -1l) {
                        Log.d("DB", "successfully INSERTed a row in profile_picture, got id: " + rval);
                        picture.setOwnerId(rval);
                    } else {
                        success = false;
                        Log.e("DB", "failed to INSERT a row in profile_picture, rval = " + rval);
                        break;
                    }
                } else {
                    int affected_rows = db.update("profile_picture", values,
                            "_id = ?",
                            new String[]{String.valueOf(picture.getOwnerId())});
                    if (affected_rows == 1) {
                        Log.d("DB", "successfully UPDATEd row with _id " + picture.getOwnerId() +
                                " into profile_picture");
                    } else {
                        success = false;
                        Log.e("DB", "failed to UPDATE a row in profile_picture, " +
                                "message _id = " + picture.getOwnerId() + ", affected rows = " + affected_rows);
                        break;
                    }
                }
            }

            if (success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (success) {
            String[] tmp = {"profile_picture"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in profile_picture");
        }

        return success;
    }


    /**
     * Wraps one moment in a list so it takes the batch path.
     */
    public boolean saveMoment(Moment moment) {
        ArrayList<Moment> list = new ArrayList<Moment>();
        list.add(moment);
        return saveMoments(list);
    }

    /**
     * Upserts moments by _id or by remote momentId pair in one transaction. Text is stored as
     * Base64 of its UTF-8 bytes. When coordinates are set, a reverse geocode is attempted and its
     * locality stored.
     */
    public boolean saveMoments(List<Moment> moments) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (Moment moment : moments) {
                Long id = moment.getId();
                if (id == null) {
                    Cursor cursor = db.query("moment", new String[]{"_id"},
                            "momentId = ? AND momentSiteId = ?",
                            new String[]{String.valueOf(moment.getMomentId()), String.valueOf(moment.getMomentSiteId())}, null, null, null);

                    if (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        moment.setId(id);
                    }

                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put("momentId", moment.getMomentId());
                values.put("momentSiteId", moment.getMomentSiteId());

                values.put("userId", moment.getUserId());
                values.put("siteId", moment.getSiteId());

                values.put("timestamp", moment.getTimestamp().getTime() / 1000);

                values.put("content", Base64.encodeToString(moment.getText().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));

                values.put("likes", moment.getNumberOfLikes());
                values.put("canComment", moment.isCanComment() ? 1 : 0);
                values.put("authorId", moment.getAuthorId());
                values.put("authorSiteId", moment.getAuthorSiteId());
                values.put("liked", moment.isLiked() ? 1 : 0);
                values.put("public", moment.isIsPublic() ? 1 : 0);
                values.put("latitude", moment.getLatitude());
                values.put("longitude", moment.getLongitude());

                if (moment.getLatitude() != null && moment.getLongitude() != null) {
                    // Up to eleven lookups can run per moment, one here and up to ten in the loop,
                    // all while the write transaction is open.
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(moment.getLatitude(), moment.getLongitude(), 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // retry the reverse lookup up to 10 times while nothing was found
                    int i = 0;
                    while (i < 10 && (addresses == null || addresses.size() == 0)) {
                        try {
                            addresses = geocoder.getFromLocation(moment.getLatitude(), moment.getLongitude(), 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    // When no address is found, locality is left out of the values, so an update
                    // keeps the stored locality.
                    if(addresses != null && addresses.size()>0)
                        values.put("locality", addresses.get(0).getLocality());
                }

                if (id == null) {
                    Long rval = db.insert("moment", null, values);
                    if (rval != -1l) {
                        Log.d("DB", "successfully INSERTed a row in moment, got id: " + rval);
                        moment.setId(rval);
                    } else {
                        success = false;
                        Log.e("DB", "failed to INSERT a row in moment, rval = " + rval);
                        break;
                    }
                } else {
                    int affected_rows = db.update("moment", values,
                            "_id = ?",
                            new String[]{String.valueOf(moment.getId())});
                    if (affected_rows == 1) {
                        Log.d("DB", "successfully UPDATEd row with _id " + moment.getId() +
                                " into moment");
                    } else {
                        success = false;
                        Log.e("DB", "failed to UPDATE a row in moment, " +
                                "message _id = " + moment.getId() + ", affected rows = " + affected_rows);
                        break;
                    }
                }
            }

            if (success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (success) {
            String[] tmp = {"moment"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in moment");
        }

        return success;
    }




    /**
     * Upserts comments of one moment; a null list returns true. Without an id, a comment is
     * matched by comparing commentId/commentSiteId with its authorId/authorSiteId, which are also
     * written to those columns, while targetId/targetSiteId go to userId/siteId. The comment's
     * commentId field then holds the local _id used for updates.
     */
    public boolean saveMomentComments(long momentId, ArrayList<Moment.Comment> comments) {
        boolean success = true;

        if (comments == null)
            return success;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Moment.Comment comment : comments) {

                Long id = comment.getCommentId();
                if (id == null) {
                    Cursor cursor = db.query("moment_comment", new String[]{"_id", "userId",
                                    "siteId", "content", "timestamp"},
                            "commentId = ? AND commentSiteId = ?",
                            new String[]{String.valueOf(comment.getAuthorId()), String.valueOf(comment.getAuthorSiteId())}, null, null, null);

                    if (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        comment.setCommentId(id);
                    }

                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put("moment_id", momentId);
                values.put("userId", comment.getTargetId());
                values.put("siteId", comment.getTargetSiteId());
                values.put("commentId", comment.getAuthorId());
                values.put("commentSiteId", comment.getAuthorSiteId());
                values.put("timestamp", comment.getTimestamp().getTime() / 1000);
                values.put("content", Base64.encodeToString(comment.getText().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));


                if (id == null) {
                    Long rval = db.insert("moment_comment", null, values);
                    if (rval != -1l) {
                        Log.d("DB", "successfully INSERTed a row in moment_comment, got id: " + rval);
                        comment.setCommentId(rval);
                    } else {
                        success = false;
                        Log.e("DB", "failed to INSERT a row in moment_comment, rval = " + rval);
                        break;
                    }
                } else {
                    int affected_rows = db.update("moment_comment", values,
                            "_id = ?",
                            new String[]{String.valueOf(comment.getCommentId())});
                    if (affected_rows == 1) {
                        Log.d("DB", "successfully UPDATEd row with _id " + comment.getCommentId() +
                                " into moment_comment");
                    } else {
                        success = false;
                        Log.e("DB", "failed to UPDATE a row in moment_comment, " +
                                "message _id = " + comment.getCommentId() + ", affected rows = " + affected_rows);
                        break;
                    }
                }

            }


            if (success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (success) {
            String[] tmp = {"moment_comment"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in moment_comment");
        }

        return success;
    }

   

    /**
     * Wraps one reference in a list so it takes the batch path.
     */
    public boolean saveMomentAttachment(long momentId, Moment.MomentRef momentRef) {
        ArrayList<Moment.MomentRef> tmp = new ArrayList<Moment.MomentRef>();
        tmp.add(momentRef);
        return saveMomentAttachments(momentId, tmp);
    }

    /**
     * Links a moment to file_store rows in one transaction, matching an existing link by moment_id
     * and file_store_id. Each referenced file must already have its file_store _id set.
     */
    public boolean saveMomentAttachments(long momentId, ArrayList<Moment.MomentRef> momentRefs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (Moment.MomentRef momentRef : momentRefs) {

                Long id = momentRef.getReferenceId();
                if (id == null) {
                    Cursor cursor = db.query("moment_attachment", new String[]{"_id"},
                            "moment_id = ? AND file_store_id = ?",
                            new String[]{String.valueOf(momentId), String.valueOf(momentRef.getReferenceTarget().getId())}, null, null, null);

                    if (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        momentRef.setReferenceId(id);
                    }

                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put("moment_id", momentId);
                values.put("file_store_id", momentRef.getReferenceTarget().getId());


                if (id == null) {
                    Long rval = db.insert("moment_attachment", null, values);
                    if (rval != -1l) {
                        Log.d("DB", "successfully INSERTed a row in moment_attachment, got id: " + rval);
                        momentRef.setReferenceId(rval);
                    } else {
                        success = false;
                        Log.e("DB", "failed to INSERT a row in moment_attachment, rval = " + rval);
                        break;
                    }
                } else {
                    int affected_rows = db.update("moment_attachment", values,
                            "_id = ?",
                            new String[]{String.valueOf(momentRef.getReferenceId())});
                    if (affected_rows == 1) {
                        Log.d("DB", "successfully UPDATEd row with _id " + momentRef.getReferenceId() +
                                " into moment_attachment");
                    } else {
                        success = false;
                        Log.e("DB", "failed to UPDATE a row in moment_attachment, " +
                                "message _id = " + momentRef.getReferenceId() + ", affected rows = " + affected_rows);
                        break;
                    }
                }

            }


            if (success)
                db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (success) {
            String[] tmp = {"moment_attachment"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in moment_attachment");
        }

        return success;
    }
    
    /**
     * Deletes one picture by local _id; a null id returns false without opening the database.
     */
    public boolean deleteProfilePicture(Long ownerId) {
        boolean success = false;
        if (ownerId != null) {
            SQLiteDatabase db = getWritableDatabase();

            int rval = db.delete("profile_picture",
                    "_id = ?",
                    new String[]{String.valueOf(ownerId)});

            if (rval == 0)
                success = false;
            else {
                Log.d("DB", "Successfully DELETEd a row from profile_picture");
                success = true;
            }

            if (success) {
                String[] tmp = {"profile_picture"};
                EventBus.getDefault().post(createTableChangeEvent(tmp));
            } else {
                Log.e("DB", "error deleting a row in profile_picture");
            }
        }
        return success;
    }

    

    /**
     * Deletes a membership by local group _id and the user's remote pair.
     */
    public boolean removeGroupMember(User user, Group group) {

        boolean success = false;

        SQLiteDatabase db = getWritableDatabase();

        int rval = db.delete("group_member",
                "group_id = ? AND memberId = ? AND memberSiteId = ?",

                new String[]{String.valueOf(group.getId()), String.valueOf(user.getUserId()),
                        String.valueOf(user.getSiteId())});

        if (rval == 0)
            success = false;
        else {
            Log.d("DB", "Successfully DELETEd a row from group_member");
            success = true;
        }

        if (success) {
            String[] tmp = {"group_member"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error deleting a row in group_member");
        }


        return success;
    }


    /**
     * Purges a deleted group. If its chat has messages and the chat is flagged in deleted_group,
     * it removes their flag rows, the messages and the chat. If the chat has messages but no flag,
     * it returns before touching anything. A chat without messages is left in place while its
     * memberships and group row are removed.
     */
    public void deleteGroupHistory2(Group group) {

        String[] tmp;
        SQLiteDatabase db = getWritableDatabase();
        int rval;

        long chatId = findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1).getId();

        Cursor cursor = db.query("message", new String[]{"_id"},

                "chat_id = ? ",

                new String[]{String.valueOf(chatId)}, null, null, null);

        if (cursor.moveToNext()) {
            cursor.close();

            if (!isGroupDeleted(chatId)) {
                Log.wtf("DB", "deleteGroupHistory(): should not be called before Group was deleted!!!");
                return;
            }

            // The correlated subquery removes flag rows of this chat's messages. It runs before
            // the message delete, while the rows it joins to still exist.
            db.delete("message_flags",
                    "message_id = (select _id from message m where message_flags.message_id = m._id and m.chat_id = ?)",

                    new String[]{String.valueOf(chatId)});

            rval = db.delete("message",
                    " chat_id = ?",

                    new String[]{String.valueOf(chatId)});
            if (rval != 0) {
                Log.d("DB", "Successfully DELETEd" + rval + " rows from messages");
            }
            
            rval = db.delete("chat",
                    "_id = ?",

                    new String[]{String.valueOf(chatId)});
            if (rval != 0) {
                for (int idx = 0; idx < rval; idx++) {
                    Log.d("DB", "Successfully DELETEd a row from chat");
                }
            }
        }

        rval = db.delete("group_member",
                " group_id = ? ",

                new String[]{String.valueOf(group.getId())});
        if (rval != 0) {
            Log.d("DB", "Successfully DELETEd" + rval + " rows from group_member");
        }

            rval = db.delete("groups",
                    " groupId = ? AND groupSiteId = ?",

                    new String[]{String.valueOf(group.getGroupId()), String.valueOf(group.getGroupSiteId())});
            if (rval != 0) {
                Log.d("DB", "Successfully DELETEd a row from groups");
            }


            tmp = new String[]{"groups", "chat"};
        EventBus.getDefault().post(createTableChangeEvent(tmp));
    }


    /**
     * True when deleted_group holds a row for the chat.
     */
    public boolean isGroupDeleted(long chatId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("deleted_group", null,
                "chat_id = ?", new String[]{String.valueOf(chatId)}, null, null, null);
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * Idempotent: a second call finds the existing row and returns true without inserting another.
     */
    public boolean flagGroupAsDeleted(long chatId) {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        db.beginTransaction();
        try {
            if (isGroupDeleted(chatId)) {
                Log.d("DB", "updateDeletedGroups(): group already flagged as deleted - do not flag again");
                success = true;
            } else {
                ContentValues values = new ContentValues();
                values.put("chat_id", chatId);
                long id = db.insert("deleted_group", null, values);
                if (id != -1) {
                    Log.d("DB", "INSERTed a row in deleted_group, new id is " + id);
                    success = true;
                }
            }
            if (success)
                db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        if (success) {
            String[] tmp = {"deleted_group"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error in updateDeletedGroups");
        }
        return success;
    }

    /**
     * Calls deleteMomentAttachments for each stored moment. The moment and comment rows themselves
     * are not deleted here, although the event names all three tables.
     */
    public boolean deleteAllMoments(Context context) {
        String[] tmp;
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from moment", null);

        while (cursor.moveToNext()) {

            long momentId = cursor.getLong(0);
            deleteMomentAttachments(momentId);
        }

        cursor.close();
        tmp = new String[]{"moment", "moment_comment", "moment_attachment"};
        EventBus.getDefault().post(createTableChangeEvent(tmp));
        return true;
    }

    /**
     * For each attachment, deletes the file on disk and its file_store row, then the moment's link
     * rows. The link delete runs inside the loop while the cursor is open: the first pass removes
     * all links of the moment and later passes delete nothing.
     */
    public void deleteMomentAttachments(long momentId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select file_store_id from moment_attachment where moment_id = ?",
                new String[]{String.valueOf(momentId)});
        while (cursor.moveToNext()) {
            StoredFile storedFile = getFileById(cursor.getLong(0));
            if (storedFile != null) {
                try {
                    File file = new File(storedFile.getFullPath(context));
                    file.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteFileStore(storedFile);
            }

            db.delete("moment_attachment", "moment_id = ?", new String[]{String.valueOf(momentId)});
        }
        cursor.close();
    }


    /**
     * Pairs each stored moment, newest first, with the remote id pairs of its attachment files.
     */
    public ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> loadMoments() {
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> moments = new ArrayList<>();
        Cursor cursor = db.rawQuery("select _id from moment order by timestamp desc", null);


        ArrayList<Moment.MomentRef> refs = new ArrayList<>();
        while (cursor.moveToNext()) {
            long momentId = cursor.getLong(0);
            Moment moment = loadMoment(momentId);
            ArrayList<Pair<Long, Integer>> ids = loadAttachmentIds(momentId);
            moments.add(new Pair<>(moment, ids));
        }
        cursor.close();
        return moments;
    }

    /**
     * Maps each linked file_store row to its remote id and position pair. A link whose file_store
     * row is gone makes getFileById return null.
     */
    public ArrayList<Pair<Long, Integer>> loadAttachmentIds(long momentId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select file_store_id from moment_attachment where moment_id = ?",
                new String[]{String.valueOf(momentId)});
        ArrayList<Pair<Long, Integer>> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            StoredFile storedFile = getFileById(cursor.getLong(0));
            ids.add(new Pair<>(storedFile.getRemoteId(), storedFile.getPosition()));
        }
        cursor.close();
        return ids;
    }

    /**
     * Deletes the moment's comments and attachment links, then the moment. Only the last delete
     * decides the result, and attachment files stay on disk.
     */
    public boolean deleteMoment(long momentId) {
        SQLiteDatabase db = getWritableDatabase();

        int rval = db.delete("moment_comment", "moment_id = ?", new String[]{String.valueOf(momentId)});
        rval = db.delete("moment_attachment", "moment_id = ?", new String[]{String.valueOf(momentId)});

        rval = db.delete("moment", "_id = ?", new String[]{String.valueOf(momentId)});

        boolean result = false;
        if (rval == 0)
            result = false;
        else {
            Log.d("DB", "Successfully DELETEd a row from moment");
            result = true;
        }

        if (result) {
            String[] tmp = {"moment", "moment_comment", "moment_attachment"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error deleting a row in moment");
        }

        return result;
    }
    /**
     * Deletes one comment by local _id and posts a moment_comment change on success.
     */
    public boolean deleteMomentComment(long commentId) {
        boolean result;
        SQLiteDatabase db = getWritableDatabase();

        int rval = db.delete("moment_comment", "_id = ?", new String[]{String.valueOf(commentId)});

        if (rval == 0)
            result = false;
        else {
            Log.d("DB", "Successfully DELETEd a row from moment_comment");
            result = true;
        }

        if (result) {
            String[] tmp = {"moment_comment"};
            EventBus.getDefault().post(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error deleting a row in moment_comment");
        }

        return result;
    }

	/**
	 * Counts and deletes the chat's unread flag rows, lowers chatBadgeCount by that count, then
	 * deletes its remaining flag rows and its messages. The chat row stays. Returns false when the
	 * chat lookup finds nothing.
	 */
	public boolean deleteChatMessages(int siteId, long userId, int type) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();


		Chat chat = findChatByTypeAndUser(userId, type, siteId);
		if(chat != null) {
			int count = db.delete("message_flags", "unread_flag = ? AND message_id IN (SELECT _id FROM message WHERE chat_id = ?)", new String[]{String.valueOf(1), String.valueOf(chat.getId())});
			Utils.decreaseBadgeCount(this.preferences, count, this.context, "chatBadgeCount");
			
			// remove all message_flags for chat
			db.delete("message_flags", "message_id IN (SELECT _id FROM message WHERE chat_id = ?)", new String[]{String.valueOf(chat.getId())});	

			// remove all messages for chat
			int numberDeleted = db.delete("message", "chat_id = ?", new String[]{String.valueOf(chat.getId())});
			Log.d("DB", "Successfully DELETEd " + numberDeleted + " rows from message");
		
		} else {			
			state = false;
		}
		
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[] {"message"}));
		} else {
			Log.e("DB", "error deleting rows in message");
		}
		return state;
	}
	
	/**
	 * which_db selects contact_setting or someone_elses_contact_setting, and the name goes
	 * straight into the query. When no row exists, the defaults of a new ContactSettings are
	 * returned.
	 */
	public ContactSettings getContactSettings(long userId, int siteId, String which_db) {
		ContactSettings contactSettings = new ContactSettings();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		if(which_db == "contact_setting") {
			cursor = db.query(which_db, new String[]{ "push_messaging", "can_view_sexy", "contact_locked", "birthday_notifications", "can_see_my_location", "always_force_send_read_confirmation", "always_force_send_receipt_confirmation", "is_not_global"}, "userId = ? AND siteId = ?" , new String[]{String.valueOf(userId), String.valueOf(siteId)}, null, null, null);
		} else {
			cursor =  db.query(which_db, new String[]{ "push_messaging", "can_view_sexy", "contact_locked", "birthday_notifications","can_see_my_location", "always_force_send_read_confirmation", "always_force_send_receipt_confirmation"}, "userId = ? AND siteId = ?" , new String[]{String.valueOf(userId), String.valueOf(siteId)}, null, null, null);
		}

		if(cursor.moveToNext()) {
			contactSettings.setPushMessaging(cursor.getInt(0) != 0);
			contactSettings.setCanViewSexy(cursor.getInt(1) != 0);
			contactSettings.setContactLocked(cursor.getInt(2) != 0);
			contactSettings.setBirthdayNotifications(cursor.getInt(3) != 0);
			contactSettings.setCanSeeMyLocation(cursor.getInt(4) != 0);
			contactSettings.setAlwaysSendReadConfirmation(cursor.getInt(5) != 0);
			contactSettings.setAlwaysForceSendReceiptConfirmation(cursor.getInt(6) != 0);
			
			// is_not_global is only stored in contact_setting
			if(which_db == "contact_setting") {
				contactSettings.setNotGlobal(cursor.getInt(7) != 0);
			}
		}
		
		cursor.close();
		return contactSettings;
	}
	
	/**
	 * Replaces the pair's row in the chosen table inside one transaction. Rows written to
	 * contact_setting get is_not_global 1, and the other table has no such column.
	 */
	public boolean saveContactSettings(long userId, int siteId, ContactSettings contactSettings, String which_db) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try {
			// remove contactSettings
			int numberDeleted = db.delete(which_db, "userId = ? AND siteId = ?", new String[]{ String.valueOf(userId), String.valueOf(siteId) });
			Log.d("DB", "DELETEd " + numberDeleted + " rows from " + "contact_setting");
			
			// insert new contactSettings
			ContentValues contactSettingValues = new ContentValues();
			contactSettingValues.put("userId", userId);
			contactSettingValues.put("siteId", siteId);
			contactSettingValues.put("push_messaging", contactSettings.isPushMessaging() ? 1 : 0);
			contactSettingValues.put("can_view_sexy", contactSettings.isCanViewSexy() ? 1 : 0);
			contactSettingValues.put("contact_locked", contactSettings.isContactLocked() ? 1 : 0);
			contactSettingValues.put("birthday_notifications", contactSettings.isBirthdayNotifications() ? 1 : 0);
			contactSettingValues.put("can_see_my_location", contactSettings.isCanSeeMyLocation() ? 1 : 0);
			contactSettingValues.put("always_force_send_read_confirmation", contactSettings.isAlwaysSendReadConfirmation() ? 1 : 0);
			contactSettingValues.put("always_force_send_receipt_confirmation", contactSettings.isAlwaysForceSendReceiptConfirmation() ? 1 : 0);
			
			if(which_db.equals("contact_setting")) {
				contactSettingValues.put("is_not_global", 1);
			}
			
			long location = db.insert(which_db, null, contactSettingValues);
			Log.d("DB", "INSERTed a row in " + "contact_setting" + ", new id is " + location);	
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			state = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();	
		}	
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[] {which_db}));
		} else {
			Log.e("DB", "error in updateContactSettings");
		}
		return state;
	}
	
	/**
	 * Reads the first row only; nullable sound and time fields stay null, and an empty table
	 * returns a default NotificationSettings.
	 */
	public NotificationSettings getNotificationSettings() {
		NotificationSettings notificationSettings = new NotificationSettings();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.query("notification_setting", new String[]{ "type", "sound_name", "sound_volume", "start_time", "end_time", "limit_by_time" }, null, null, null, null, null);
		if(cursor.moveToNext()) {
			notificationSettings.setType(cursor.getInt(0));
			notificationSettings.setSoundName(cursor.isNull(1) ? null : cursor.getString(1));
			notificationSettings.setSoundVolume(cursor.isNull(2) ? null : cursor.getInt(2));
			notificationSettings.setStartTime(cursor.isNull(3) ? null : cursor.getInt(3));
			notificationSettings.setEndTime(cursor.isNull(4) ? null : cursor.getInt(4));
			notificationSettings.setLimitByTime(cursor.getInt(5) != 0);
		}
		cursor.close();
		return notificationSettings;
	}
	
	/**
	 * Deletes every row and inserts one, so the table holds exactly one row after a successful
	 * call.
	 */
	public boolean saveNotificationSettings(NotificationSettings notificationSettings) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try {
			// remove notificationSettings
			int numberDeleted = db.delete("notification_setting", null, null);
			Log.d("DB", "DELETEd " + numberDeleted + " rows from " + "notification_setting");
			
			// insert new notificationSettings
			ContentValues notificationSettingValues = new ContentValues();
			notificationSettingValues.put("type", notificationSettings.getType());
			notificationSettingValues.put("sound_name", notificationSettings.getSoundName());
			notificationSettingValues.put("sound_volume", notificationSettings.getSoundVolume());
			notificationSettingValues.put("start_time", notificationSettings.getStartTime());
			notificationSettingValues.put("end_time", notificationSettings.getEndTime());
			notificationSettingValues.put("limit_by_time", notificationSettings.isLimitByTime() ? 1 : 0);
			long location = db.insert("notification_setting", null, notificationSettingValues);
			Log.d("DB", "INSERTed a row in " + "notification_setting" + ", new id is " + location);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			state = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}	
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[] {"notification_setting"}));
		} else {
			Log.e("DB", "error in updateNotificationSettings");
		}
		return state;
	}
		
	/**
	 * A null sound_volume reads as 100 and null notification ids read as 0. Returns an empty list
	 * when the pair has no rows.
	 */
	public ArrayList<ContactNotificationSettings> getContactNotificationSettings(long userId, int siteId) {
		ArrayList<ContactNotificationSettings> result = new ArrayList<ContactNotificationSettings>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.query("contact_notification_setting", new String[]{ "type", "sound_name", "sound_volume", "start_time", "end_time", "notificationId", "notificationSiteId", "userId", "siteId" }, "userId = ?  AND siteId = ?", new String[]{ String.valueOf(userId), String.valueOf(siteId) }, null, null, null);
		while(cursor.moveToNext()) {
			ContactNotificationSettings notificationSettings = new ContactNotificationSettings();
			notificationSettings.setType(cursor.getInt(0));
			notificationSettings.setSoundName(cursor.isNull(1) ? null : cursor.getString(1));
			notificationSettings.setSoundVolume(cursor.isNull(2) ? 100 : cursor.getInt(2));
			notificationSettings.setStartTime(cursor.isNull(3) ? null : cursor.getInt(3));
			notificationSettings.setEndTime(cursor.isNull(4) ? null : cursor.getInt(4));
			notificationSettings.setNotificationId(cursor.isNull(5) ? 0L : cursor.getInt(5));
			notificationSettings.setNotificationSiteId(cursor.isNull(6) ? 0 : cursor.getInt(6));
			result.add(notificationSettings);
		}
		Log.d("DB", "Got " + cursor.getCount() + " entries from contact_notification_setting");
		cursor.close();
		return result;
	}
	
	/**
	 * Replaces all rows of the pair. A failed insert is logged, but the rows that did insert are
	 * still committed.
	 */
	public boolean saveContactNotificationSettings(ArrayList<ContactNotificationSettings> notificationSettings, long userId, int siteId) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try {
			// remove contactNotificationSettings
			int numberDeleted = db.delete("contact_notification_setting", "userId = ?  AND siteId = ?", new String[]{ String.valueOf(userId), String.valueOf(siteId) });
			Log.d("DB", "DELETEd " + numberDeleted + " rows from " + "contact_notification_setting");
			
			Iterator<ContactNotificationSettings> i = notificationSettings.iterator();
			while(i.hasNext()) {
				ContactNotificationSettings notificationSetting = i.next();
				Log.d("DB", "sound_name: " + notificationSetting.getSoundName());
				Log.d("DB", "sound_volume: " + notificationSetting.getSoundVolume());
				
				ContentValues contactNotificationSettingValues = new ContentValues();
				contactNotificationSettingValues.put("type", notificationSetting.getType());
				contactNotificationSettingValues.put("sound_name", notificationSetting.getSoundName());
				contactNotificationSettingValues.put("sound_volume", notificationSetting.getSoundVolume());
				contactNotificationSettingValues.put("start_time", notificationSetting.getStartTime());
				contactNotificationSettingValues.put("end_time", notificationSetting.getEndTime());
				contactNotificationSettingValues.put("notificationId", notificationSetting.getNotificationId());
				contactNotificationSettingValues.put("notificationSiteId", notificationSetting.getNotificationSiteId());
				contactNotificationSettingValues.put("userId", userId);
				contactNotificationSettingValues.put("siteId", siteId);
				long location = db.insert("contact_notification_setting", null, contactNotificationSettingValues);
				if(location != -1) {
					Log.d("DB", "INSERTed a row in " + "contact_notification_setting" + ", new id is " + location);
				} else {
					Log.e("DB", "Error row in " + "contact_notification_setting" + " was not INSERTed");
				}	
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			state = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();	
		}	
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[] {"contact_notification_setting"}));
		} else {
			Log.e("DB", "error in updateContactNotificationSettings");
		}
		return state;
	}
	
	/**
	 * Loads the chat's settings and returns the one with the highest notificationId, or null when
	 * there are none. A null notification_enabled reads as disabled.
	 */
	public ContactNotificationSettings getGroupNotificationSettings(long chatId,int chatSiteId) {
		
		ArrayList<ContactNotificationSettings> result = new ArrayList<ContactNotificationSettings>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.query("group_notification_setting", new String[]{ "notificationId","notificationSiteId", "chatId", "chatSiteId","type", "sound_name", "sound_volume", "start_time", "end_time","notification_enabled" }, "chatId = ?  AND chatSiteId = ?", new String[]{ String.valueOf(chatId), String.valueOf(chatSiteId) }, null, null, null);
		while(cursor.moveToNext()) {
			
			ContactNotificationSettings notificationSettings = new ContactNotificationSettings();
			notificationSettings.setNotificationId(cursor.isNull(0) ? 0L : cursor.getInt(0));
			notificationSettings.setNotificationSiteId(cursor.isNull(1) ? 0 : cursor.getInt(1));
			notificationSettings.setType(cursor.getInt(4));
		    notificationSettings.setSoundName(cursor.isNull(5) ? null : cursor.getString(5));
			notificationSettings.setSoundVolume(cursor.isNull(6) ? 100 : cursor.getInt(6));
			notificationSettings.setStartTime(cursor.isNull(7) ? null : cursor.getInt(7));
			notificationSettings.setEndTime(cursor.isNull(8) ? null : cursor.getInt(8));
			
			if(cursor.isNull(9)) {
				notificationSettings.setEnabled(false);
			} else {
				if(cursor.getInt(9) == 0) {
					notificationSettings.setEnabled(false);
				} else {
					notificationSettings.setEnabled(true);
				}
			}
			result.add(notificationSettings);
		}
		Log.d("DB", "Got " + cursor.getCount() + " entries from group_notification_setting");
		cursor.close();
		// pick the entry with the highest notificationId (the first one on ties)
		ContactNotificationSettings lastNotificationnsetting = null;
		Iterator<ContactNotificationSettings> i = result.iterator();
		while(i.hasNext()) {
				ContactNotificationSettings current = i.next();
				if(lastNotificationnsetting == null || (lastNotificationnsetting.getNotificationId() < current.getNotificationId())) {
					lastNotificationnsetting = current;
					
				}
		}
		return lastNotificationnsetting;
	}
	
	/**
	 * Wraps one setting in a list and delegates.
	 */
	public boolean saveGroupNotificationSettings(ContactNotificationSettings notificationSettings,long chatId, int chatSiteId) {
		ArrayList<ContactNotificationSettings> list = new ArrayList<ContactNotificationSettings>();
		list.add(notificationSettings);
		return this.saveGroupNotificationSettings(list, chatId, chatSiteId);
	}
	
	/**
	 * For each setting, deletes rows for the same notification and any row with notificationId 0
	 * in that chat, then inserts one row. A chatId and chatSiteId of 0 mean the chat pair is taken
	 * from the setting itself.
	 */
	public boolean saveGroupNotificationSettings(ArrayList<ContactNotificationSettings> notificationSettings, long chatId, int chatSiteId) {

		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try {
			// we create one entry per setting
			Iterator<ContactNotificationSettings> i = notificationSettings.iterator();
			while(i.hasNext()) {
				ContactNotificationSettings notificationSetting = i.next();
				long realChatId = chatId;
				int realChatSiteId = chatSiteId;
				// no chat given: use the chat stored in the setting
				if(chatId == 0 && chatSiteId == 0) {
					realChatId = notificationSetting.getChatId();
					realChatSiteId = notificationSetting.getChatSiteId();	
				}
				
				// remove existing settings for this notification and chat
				int numberDeleted = db.delete("group_notification_setting", "chatId = ?  AND chatSiteId = ? AND ((notificationId = ? AND notificationSiteId = ?) OR (notificationId = 0))", new String[]{ String.valueOf(realChatId), String.valueOf(realChatSiteId), String.valueOf(notificationSetting.getNotificationId()), String.valueOf(notificationSetting.getNotificationSiteId()) });
				Log.d("DB", "DELETEd " + numberDeleted + " rows from " + "group_notification_setting");
				ContentValues groupNotificationSettingValues = new ContentValues();
				groupNotificationSettingValues.put("notificationId", notificationSetting.getNotificationId());
				groupNotificationSettingValues.put("notificationSiteId", notificationSetting.getNotificationSiteId());
				groupNotificationSettingValues.put("chatId", realChatId);
				groupNotificationSettingValues.put("chatSiteId", realChatSiteId);
				groupNotificationSettingValues.put("type", notificationSetting.getType());
				
				// Stores the system default notification sound URI from RingtoneManager, and start
				// and end times of 0, whatever the setting holds.
				groupNotificationSettingValues.put("sound_name", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
				
				groupNotificationSettingValues.put("sound_volume", notificationSetting.getSoundVolume());
				groupNotificationSettingValues.put("start_time", 0);
				groupNotificationSettingValues.put("end_time", 0);
				groupNotificationSettingValues.put("notification_enabled", notificationSetting.isEnabled());
				
				long location = db.insert("group_notification_setting", null, groupNotificationSettingValues);
				if(location != -1) {
					Log.d("DB", "INSERTed a row in " + "group_notification_setting" + ", new id is " + location);
				} else {
					Log.e("DB", "Error row in " + "group_notification_setting" + " was not INSERTed");
				}
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			state = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[]{"group_notification_setting"}));
		} else {
			Log.e("DB", "error in updateGroupNotificationSettings");
		}
		return state;
	}
	
	
	/**
	 * Reads the first row only. A null hide_friends reads as false, and an empty table returns a
	 * default LookAroundSettings.
	 */
	public LookAroundSettings getLookAroundSettings() {
		LookAroundSettings lookAroundSettings = new LookAroundSettings();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.query("look_around_setting", new String[]{ "distance", "gender", "minimum_age", "maximum_age", "location", "interests", "hide_friends" }, null, null, null, null, null);
		if(cursor.moveToNext()) {
			lookAroundSettings.setDistance(cursor.getInt(0));
			lookAroundSettings.setGender(cursor.isNull(1) ? null : cursor.getInt(1));
			lookAroundSettings.setMinimumAge(cursor.isNull(2) ? null : cursor.getInt(2));
			lookAroundSettings.setMaximumAge(cursor.isNull(3) ? null : cursor.getInt(3));
			lookAroundSettings.setLocation(cursor.isNull(4) ? null : cursor.getString(4));
			lookAroundSettings.setInterests(cursor.isNull(5) ? null : cursor.getBlob(5));
			lookAroundSettings.setHideFriends(cursor.isNull(6) ? false : cursor.getInt(6) != 0);
		}
		cursor.close();
		return lookAroundSettings;
	}
	
	/**
	 * Deletes every row and inserts one in a transaction, keeping the table single-row.
	 */
	public boolean saveLookAroundSettings(LookAroundSettings lookAroundSettings) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try {
			// remove lookAroundSettings
			int numberDeleted = db.delete("look_around_setting", null, null);
			Log.d("DB", "DELETEd " + numberDeleted + " rows from " + "look_around_setting");
			
			// insert new lookAroundSettings
			ContentValues lookAroundSettingValues = new ContentValues();
			lookAroundSettingValues.put("distance", lookAroundSettings.getDistance());
			lookAroundSettingValues.put("gender", lookAroundSettings.getGender());
			lookAroundSettingValues.put("minimum_age", lookAroundSettings.getMinimumAge());
			lookAroundSettingValues.put("maximum_age", lookAroundSettings.getMaximumAge());
			lookAroundSettingValues.put("location", lookAroundSettings.getLocation());
			lookAroundSettingValues.put("interests", lookAroundSettings.getInterests());
			lookAroundSettingValues.put("hide_friends", lookAroundSettings.isHideFriends() ? 1 : 0);

			long location = db.insert("look_around_setting", null, lookAroundSettingValues);
			Log.d("DB", "INSERTed a row in " + "look_around_setting" + ", new id is " + location);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			state = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}	
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[]{"look_around_setting"}));
		} else {
			Log.e("DB", "error in updateLookAroundSettings");
		}
		return state;
	}
	
	/**
	 * Reads the first row only; null columns stay null.
	 */
	public ShakeSettings getShakeSettings() {
		ShakeSettings shakeSettings = new ShakeSettings();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.query("shake_setting", new String[]{ "gender", "minimum_age", "maximum_age", "location", "interests" }, null, null, null, null, null);
		if(cursor.moveToNext()) {
			shakeSettings.setGender(cursor.isNull(0) ? null : cursor.getInt(0));
			shakeSettings.setMinimumAge(cursor.isNull(1) ? null : cursor.getInt(1));
			shakeSettings.setMaximumAge(cursor.isNull(2) ? null : cursor.getInt(2));
			shakeSettings.setLocation(cursor.isNull(3) ? null : cursor.getString(3));
			shakeSettings.setInterests(cursor.isNull(4) ? null : cursor.getBlob(4));
		}
		cursor.close();
		return shakeSettings;
	}
	
	/**
	 * Deletes every row and inserts one, keeping the table single-row.
	 */
	public boolean saveShakeSettings(ShakeSettings shakeSettings) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		try {
			// remove shakeSettings
			int numberDeleted = db.delete("shake_setting", null, null);
			Log.d("DB", "DELETEd " + numberDeleted + " rows from " + "shake_setting");
			
			// insert new shakeSettings
			ContentValues shakeSettingValues = new ContentValues();
			shakeSettingValues.put("gender", shakeSettings.getGender());
			shakeSettingValues.put("minimum_age", shakeSettings.getMinimumAge());
			shakeSettingValues.put("maximum_age", shakeSettings.getMaximumAge());
			shakeSettingValues.put("location", shakeSettings.getLocation());
			shakeSettingValues.put("interests", shakeSettings.getInterests());

			long location = db.insert("shake_setting", null, shakeSettingValues);
			Log.d("DB", "INSERTed a row in " + "shake_setting" + ", new id is " + location);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			state = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		if(state) {
			EventBus.getDefault().post(this.createTableChangeEvent(new String[]{"shake_setting"}));
		} else {
			Log.e("DB", "error in updateShakeSettings");
		}
		return state;
	}
	
	/**
	 * Reads chat display options from preferences instead of a table, mapping each key onto a
	 * DisplayOptions setter with the defaults shown. saveChatSettings writes the same keys from
	 * the matching getters.
	 */
	public DisplayOptions getChatSettings() {
		Log.e("Debug", "DB getChatSettings");
		DisplayOptions displayOptions = new DisplayOptions();
		
		displayOptions.setTitle(this.preferences.getString("chat_bg"));
		displayOptions.setShowAvatars(this.preferences.getBoolean("chat_activate_push_messaging", true));
		Log.d("sexy", String.valueOf(this.preferences.getBoolean("chat_can_view_sexy_pictures", false)));
		displayOptions.setVibrate(this.preferences.getBoolean("chat_can_view_sexy_pictures", false));
		displayOptions.setSound(this.preferences.getBoolean("chat_contact_locked", false));
		displayOptions.setNotify(this.preferences.getBoolean("chat_activate_birthday_notifications", true));
		displayOptions.setHidden(this.preferences.getBoolean("chat_can_see_my_location",true));
		displayOptions.setPinned(this.preferences.getBoolean("chat_always_force_send_read_confirmation", false));
		displayOptions.setArchived(this.preferences.getBoolean("chat_always_force_send_confirmation", true));
		
		return displayOptions;
	}
	
	/**
	 * Writes each option under the key getChatSettings reads and returns true.
	 */
	public boolean saveChatSettings(DisplayOptions displayOptions) {
			this.preferences.put("chat_bg", displayOptions.getTitle());
			this.preferences.put("chat_activate_push_messaging", Boolean.valueOf(displayOptions.isShowAvatars()));
			this.preferences.put("chat_can_view_sexy_pictures", Boolean.valueOf(displayOptions.isVibrate()));
			this.preferences.put("chat_contact_locked", Boolean.valueOf(displayOptions.isSound()));
			this.preferences.put("chat_activate_birthday_notifications", Boolean.valueOf(displayOptions.isNotify()));
			this.preferences.put("chat_can_see_my_location", Boolean.valueOf(displayOptions.isHidden()));
			this.preferences.put("chat_always_force_send_read_confirmation", Boolean.valueOf(displayOptions.isPinned()));
			this.preferences.put("chat_always_force_send_confirmation", Boolean.valueOf(displayOptions.isArchived()));
			
			return true;
	}

    /**
     * Returns a MomentRef for the associated StoredFile, or null if the StoredFile is not associated with a moment
     */
    public Moment.MomentRef findMomentAttachment( StoredFile storedFile )
    {
        // With a null StoredFile the query is skipped and null is returned.
        Moment.MomentRef ref = null;

        if ( storedFile != null ) {
            Cursor cr = getReadableDatabase().query( "moment_attachment", new String[]{"_id", "moment_id"}, "file_store_id = ?",
                    new String[]{String.valueOf(storedFile.getId())}, null, null, null);

            if (cr.moveToNext()) {
                ref = new Moment.MomentRef();
                ref.setReferenceId(cr.getLong(0));
                ref.setReferenceTarget(storedFile);
                // The link's moment_id, the moment's local _id, goes into the reference's site id
                // field.
                ref.setReferenceSiteId(cr.getLong(1));
            }

            cr.close();
        }
        return ref;
    }
    public boolean updateExchangedMedia(long userId, int siteId, ArrayList<Triple<Integer, Long, Integer>> triples )
    {
        // Replaces the user's exchanged media in one transaction. Each triple is contentType,
        // remote fileId and fileSiteId.
        SQLiteDatabase db = getWritableDatabase();
        boolean success;
        db.beginTransaction();

        try
        {
            int deleted = db.delete("exchanged_media", "userId = ? AND siteId = ?",
                    new String[] {String.valueOf(userId), String.valueOf(siteId)});
            Log.d("DB", "DELETEd " + deleted + " rows from exchanged_media");

            for(Triple<Integer, Long, Integer> triple : triples ) {
                ContentValues exchangedMediaValues = new ContentValues();
                exchangedMediaValues.put("userId", userId);
                exchangedMediaValues.put("siteId", siteId);
                exchangedMediaValues.put("contentType", triple.first);
                exchangedMediaValues.put("fileId", triple.second);
                exchangedMediaValues.put("fileSiteId", triple.third);

                Long message_id = db.insert("exchanged_media", null, exchangedMediaValues);
                Log.d("DB", "INSERTed a row in exchanged_media, new id is " + message_id);
            }

            db.setTransactionSuccessful();
            success = true;
        }
        catch(Exception e )
        {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        if(success)
        {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"exchanged_media"}));
        } else {
            Log.e("DB", "error in updateExchangedMedia");
        }
        return success;
    }
    /**
     * Returns a StoredFile instance attached to the given fileId and fileSiteId, or null if for the specified parameters
     * no StoredFile can be found.
     */
    public StoredFile getFileByFileId( long dbFileId, int dbSiteFileId ) {
        // The StoredFile constructor takes remote id, site id, progress, size, storage type,
        // filename, local-complete flag and mime type, in that order.
        StoredFile storedFile = null;

        Cursor cursor = getReadableDatabase().query("file_store", new String[]{"_id", "transfer_progress", "filename", "fileSize", "storageType", "localComplete", "mimeType"},
                "fileId = ? AND fileSiteId = ?", new String[]{String.valueOf(dbFileId), String.valueOf(dbSiteFileId)}, null, null, null);

        if ( cursor.moveToNext() )
        {
            storedFile = new StoredFile( dbFileId, dbSiteFileId,
                    cursor.getInt(1),   // transfer progress
                    cursor.getInt(3),   // fileSize
                    cursor.getInt(4),   // storage type
                    cursor.isNull(2) ? null : cursor.getString(2), // filename
                    cursor.getInt(5) != 0, // isCached / localComplete
                    cursor.getString( 6 ) // mimetype
            );
            storedFile.setId( cursor.getLong(0) );
        }

        cursor.close();
        return storedFile;
    }

    /**
     * Returns a StoredFile instance attached to the given _id, or null if for the specified _id no StoredFile can be found.
     */
    public StoredFile getFileById( long _id ) {
        // getLong and getInt read null remote ids as 0, so a file stored before the server
        // assigned ids comes back with 0/0 rather than null.
        StoredFile storedFile = null;
        Long dbFileId;
        Integer dbSiteFileId;

        Cursor cursor = getReadableDatabase().query("file_store", new String[]{"_id", "transfer_progress", "filename", "fileSize", "fileId", "fileSiteId", "storageType", "localComplete", "mimeType"},
                "_id = ?", new String[]{String.valueOf(_id)}, null, null, null);

        if ( cursor.moveToNext() )
        {
            dbFileId = cursor.getLong(4);
            dbSiteFileId = cursor.getInt(5);

            storedFile = new StoredFile( dbFileId, dbSiteFileId,
                    cursor.getInt(1),   // transfer progress
                    cursor.getInt(3),   // fileSize
                    cursor.getInt(6),   // storage type
                    cursor.isNull(2) ? null : cursor.getString(2), // filename
                    cursor.getInt(7) != 0, // isCached / localComplete
                    cursor.getString( 8 ) // mimetype
            );

            storedFile.setId( cursor.getLong(0) );
        }

        cursor.close();
        return storedFile;
    }
    /**
     * saves the given StoredFile instance into the database, and adds it to the file_information table as well
     *
     * @return whether saving into file_store was successful
     */
    public boolean saveStoredFile( StoredFile storedFile )
    {
        // file_information is written after file_store, so the file's _id exists by then. That
        // second write does not affect the returned status.
        ArrayList<StoredFile> files = new ArrayList<StoredFile>();

        files.add( storedFile );
        Boolean status = false;
        status = saveFileStores( files );
        saveFileInformation(new FileWithInformation( context, storedFile ) );
        return status;
    }

    /**
     * Copies an IFile into a StoredFile and carries its database id, so saveFileStores updates
     * rather than inserts when the id is set.
     */
    private StoredFile toStoredFile(IFile file)
    {
        StoredFile stored = new StoredFile(file.getFileId(), file.getFileSiteId(), file.getTransferProgress(), file.getFileSize(),
                file.getStorageType(), file.getFileName(), file.isComplete(), file.getMimeType());
        stored.setId(file.getDatabaseId());
        return stored;
    }

    /**
     * Saves the file_store row, reads its _id back by remote pair onto the IFile, then writes
     * file_information again from the IFile itself. The remote ids must be non-null for the
     * longValue calls.
     */
    public boolean storeFile(IFile file)
    {
        Boolean status = saveStoredFile(toStoredFile(file));
        file.setDatabaseId(getFileStoreId(file.getFileId().longValue(), file.getFileSiteId().intValue()));
        saveFileInformation(file);
        return status;
    }

    /**
     * Deletes by _id and clears the id on success, so a later save inserts a new row. A StoredFile
     * without an id returns false.
     */
    public boolean deleteFileStore(StoredFile storedFile) {
        boolean success = false;
        if (storedFile.getId() != null) {
            int deletedCount = getWritableDatabase().delete("file_store", "_id = ?", new String[]{String.valueOf(storedFile.getId())});

            if (deletedCount == 0) {
                success = false;
            } else {
                storedFile.setId((Long) null);
                Log.d("DB", "Successfully DELETEd a row from file_store");
                success = true;
            }

            if (success) {
                EventBus.getDefault().post(createTableChangeEvent(new String[]{"file_store"}));
            } else {
                Log.e("DB", "error deleting a row in file_store");
            }
        }

        return success;
    }

    /**
     * Removes only the message row; its flags and attachment links remain until cleanUp removes
     * them.
     */
    public boolean deleteMessage(long messageId) {
        int deletedCount = getWritableDatabase().delete("message", "_id = ?", new String[]{String.valueOf(messageId)});

        boolean success;
        if (deletedCount == 0) {
            success = false;
        } else {
            Log.d("DB", "Successfully DELETEd a row from message");
            success = true;
        }

        if (success) {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"message"}));
        } else {
            Log.e("DB", "error deleting a row in message");
        }

        return success;
    }
    /**
     * Upserts files in one transaction, resolving a missing _id by remote pair. The first failed
     * insert or update aborts the loop and rolls back the batch.
     */
    public boolean saveFileStores(ArrayList<StoredFile> fileStores)
    {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = true;
        db.beginTransaction();
        try {
            for (StoredFile fileStore: fileStores ) {
                // insert file info into database (Table file_store)
                Long storeFileId;
                if( fileStore.getId() != null ) {
                    storeFileId = fileStore.getId();
                }
                else
                {
                    storeFileId =  getFileStoreId( fileStore.getRemoteId(), fileStore.getPosition() );
                }

                ContentValues insertValues = new ContentValues();
                // getPosition is written to fileSiteId, getStatus to transfer_progress and
                // isCached to localComplete; getFileById maps them back through the constructor.
                insertValues.put("fileId", fileStore.getRemoteId());
                insertValues.put("fileSiteId", fileStore.getPosition());
                insertValues.put("transfer_progress", fileStore.getStatus());
                insertValues.put("filename", fileStore.getFileName());
                insertValues.put("fileSize", fileStore.getSize());
                insertValues.put("storageType", fileStore.getStorageType());
                insertValues.put("localComplete", fileStore.isCached() ? 1 : 0 );
                insertValues.put( "mimeType", fileStore.getContentType() );


                if ( storeFileId == null) {
                    Long rval = db.insert("file_store", null, insertValues);
                    if (rval == -1) {
                        Log.e("DB", "failed to INSERT a row in file_store, rval = " + rval);
                        success = false;
                        break;
                    } else {
                        Log.d("DB", "successfully INSERTed a row in file_store, got id: " + rval);
                        storeFileId = rval;
                        fileStore.setId( storeFileId );
                    }
                } else {
                    // content has changed
                    int rval = db.update("file_store", insertValues, "_id = ?", new String[]{String.valueOf(storeFileId)});
                    if (rval != 1) {
                        Log.e("DB", "failed to UPDATE a row in file_store, message _id = " + fileStore.getId() + ", affected rows = " + rval);
                        success = false;
                        break;
                    } else {
                        Log.d("DB", "successfully UPDATEd row with _id " + fileStore.getId() + " into file_store");
                    }
                }
            }
            if(success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        if(success)
        {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"file_store"}));
        } else {
            Log.e("DB","error inserting or updating a row in file_store");
        }
        return success;
    }
    /**
     * returns FileWithInformation from the file_information table having the given filePathOnDevice as
     * attribute/value field in the database
     */
    public IFile getFileByDevicePath( String filePathOnDevice ) {
        
        // Returns null when no file_information row has that path. ServiceLocator's FileManager
        // builds the local file name from the stored fields.
        FileWithInformation file = null;
        FileManager fileManager = ServiceLocator.getFileManager();

        // query table file_information in database for the file instance with given filePathOnDevice
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT file_store_id, file_id, file_site_id, owner_id, owner_site_id," +
                        " file_size, file_name, storage_type, mime_type, chunks," +
                        " total_chunks, chunk_size, size, transfer_progress, is_complete" +
                        " FROM file_information" +
                        " WHERE file_path_on_device = ?",
                new String[] { String.valueOf(filePathOnDevice)});

        if ( cursor.moveToNext() )
        {
            // Nullable columns such as chunks and owner_id read as 0 through getInt and getLong.
            Long file_store_id = cursor.getLong(0);
            Long file_id = cursor.getLong(1);
            Integer file_site_id = cursor.getInt(2);
            Long owner_id = cursor.getLong(3);
            Integer owner_site_id = cursor.getInt(4);
            Long file_size = cursor.getLong(5);
            String file_name = cursor.getString(6);
            Integer storage_type = cursor.getInt(7);
            String mime_type = cursor.getString(8);
            Integer chunks = cursor.getInt(9);
            Integer total_chunks = cursor.getInt(10);
            Long chunk_size = cursor.getLong(11);
            Long size = cursor.getLong(12);

            Integer transfer_progress = cursor.getInt(13);
            Boolean is_complete = cursor.getInt(14) > 0 ? true : false;

            // build the local file name from the stored attributes
            String fileName = fileManager.buildFileName(context, storage_type, file_id, file_site_id, file_name);

            // create FileWithInformation instance with retrieved attributes from db
            file = new FileWithInformation( fileName );
            file.setId( file_store_id );
            file.setFileId( file_id );
            file.setFileSiteId( file_site_id );
            file.setOwnerId( owner_id.longValue() );
            file.setOwnerSiteId( owner_site_id.intValue() );
            file.setFileSize( file_size.longValue() );
            file.setFilename( file_name );
            file.setStorageType( storage_type.intValue() );
            file.setMimeType( mime_type );
            file.setChunks( chunks.intValue() );
            file.setTotalChunks( total_chunks.intValue() );
            file.setChunkSize( chunk_size.longValue() );
            file.setSize( size.longValue() );
            file.setTransferProgress( transfer_progress );
            file.setComplete( is_complete.booleanValue() );
        }

        cursor.close();
        return file;
    }

    /**
     * inserts or updates the given File instance into the file_information table
     * 
     * @param file    the file instance for insert or update operation
     * @return        a Boolean indicating whether the operation was successful or not
     */
    public Boolean saveFileInformation( IFile file )
    {
        // Upserts by file_store_id in a transaction and returns false on any failure or exception.
        Boolean status = true;
        // getReadableDatabase normally returns the same writable handle from SQLiteOpenHelper,
        // which is why writes and a transaction work here.
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        
        // The row is looked up by the file's database id. A null id is bound as the text "null",
        // matches nothing, and leads to an insert.
        try {

            // get file_information id of entry in table for given file instance
            Long fileInformationId = getFileInformationId( file.getDatabaseId() );

            ContentValues insertValues = new ContentValues();
            insertValues.put( "file_store_id", file.getDatabaseId() );
            insertValues.put( "file_id", file.getFileId() );
            insertValues.put( "file_site_id", file.getFileSiteId() );
            insertValues.put( "transfer_progress" , file.getTransferProgress() );
            insertValues.put( "mime_type", file.getMimeType());
            insertValues.put( "file_size", file.getFileSize() );
            insertValues.put( "file_name", file.getFileName() );
            insertValues.put( "storage_type", file.getStorageType() );

            // optional attributes are only saved when set
            if (  file.getOwnerId() > 0 )
            {
                insertValues.put( "owner_id", file.getOwnerId());
                insertValues.put( "owner_site_id", file.getOwnerSiteId());
            }
            if ( file.getChunks() > 0 ) insertValues.put( "chunks", file.getChunks() );
            if ( file.getTotalChunks() > 0 ) insertValues.put( "total_chunks", file.getTotalChunks() );
            if ( file.getChunkSize() > 0 ) insertValues.put( "chunk_size", file.getChunkSize() );
            if ( file.getSize() > 0 ) insertValues.put( "size", file.getSize() );
            if ( file.getPathOnDevice() != null ) insertValues.put( "file_path_on_device", file.getPathOnDevice() );

            if ( fileInformationId != null) {
                // update existing file entry in table
                int affectedRows = -1;

                // The row is matched on _id using the fileInformationId looked up above. Columns
                // left out of insertValues keep their stored values on update.
                affectedRows = db.update("file_information", insertValues, "_id = ?", new String[]{String.valueOf(fileInformationId)});
                if (affectedRows != 1) {
                    Log.e("DB", "failed to UPDATE a row in file_information, message _id = " + file.getDatabaseId() + ", affected rows = " + affectedRows);
                    status = false;
                } else {
                    Log.d("DB", "successfully UPDATEd row with _id " + file.getDatabaseId() + " into file_information");
                }
            } else {
                // insert new file entry into table
                Long rval = db.insert("file_information", null, insertValues);
                if ( rval != -1) {
                    Log.d("DB", "successfully INSERTed a row in file_information, got id: " + rval);
                    file.setDatabaseId( rval );
                }
                else
                {
                    Log.e("DB", "failed to INSERT a row in file_information, rval = " + rval);
                    status = false;
                }
            }

            if(status)
            {
                db.setTransactionSuccessful();
            }
        } catch (Exception e ) {
            e.printStackTrace();
            status = false;
        } finally {
            db.endTransaction();
        }
        return status;
    }


    /**
     * return the id of the table entry from file_information table referring to the
     * passed file_store_id
     * @return   file_information entry id if any exists, else null
     */
    public Long getFileInformationId( Long file_store_id )
    {
        // Returns the first file_information _id for that file_store_id, or null.
        Long entry_id = null;
        Cursor cursor = getReadableDatabase().rawQuery("select _id from file_information where file_store_id = ?", new String[] {String.valueOf(file_store_id)});

        if ( cursor.moveToNext() )
        {
            entry_id = cursor.getLong(0);
        }

        cursor.close();
        return entry_id;
    }

    /**
     * Returns the local file_store _id for a remote pair, or null when the file is not stored.
     */
    public Long getFileStoreId( long fileId, int fileSiteId )
    {
        Long _id = null;
        Cursor cursor = getReadableDatabase().rawQuery("select _id from file_store where fileId = ? and fileSiteId = ?", new String[] {String.valueOf(fileId), String.valueOf(fileSiteId)});

        if ( cursor.moveToNext() )
        {
            _id = cursor.getLong(0);
        }

        cursor.close();
        return _id;
    }
    /**
     * Returns the remote pair of the first row with that filename, or null.
     */
    public Pair<Long, Integer> getFileIdByFilename( String filename )
    {
        Pair<Long, Integer> fileId = null;

        Cursor cursor = getReadableDatabase().rawQuery("select fileId, fileSiteId from file_store where filename = ?", new String[] {String.valueOf(filename)});

        if ( cursor.moveToNext() )
        {
            fileId = Pair.of( cursor.getLong(0), cursor.getInt(1) );
        }

        cursor.close();
        return fileId;
    }
    /**
     * Inserts one row per call without checking for an existing one.
     */
    public boolean insertSentSexyRequest(User sentTo) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues insertValues = new ContentValues();
        insertValues.put("userId", sentTo.getUserId());
        insertValues.put("siteId", sentTo.getSiteId());

        boolean success = false;

        long newRowId = db.insert("sent_sexy_request", null, insertValues);

        if(newRowId != -1)
        {
            Log.d("DB", "successfully INSERTed a row in sent_sexy_request");
            success = true;
        }

        if(success)
        {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"sent_sexy_request"}));
        } else {
            Log.e("DB", "error inserting or updating a row in sent_sexy_request");
        }

        return success;
    }

    /**
     * getUserId and getSiteId must be non-null, because toString is called on them.
     */
    public boolean hasSentSexyRequest(User user) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT r._id FROM sent_sexy_request r WHERE r.userId = ? AND r.siteId = ?", new String[]{user.getUserId().toString(), user.getSiteId().toString()});
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }
    /**
     * Returns an empty Profile when no row exists. Each nullable column is checked with isNull, so
     * missing values stay null instead of 0. birth_date seconds become milliseconds.
     */
    public Profile getProfile(User user) {
        Profile profile = new Profile();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("profile",
                new String[] {"first_name", "last_name", "age", "gender",
                        "gender_comment", "lives_at", "distance", "birth_date", "sexual_orientation", "sexual_orientation_comment",
                        "height", "weight", "hair_color", "hair_color_comment", "stature", "stature_comment", "hair_length", "hair_length_comment",
                        "eye_color", "eye_color_comment", "jewelry", "jewelry_comment", "smoker", "origin", "origin_comment", "children",
                        "children_comment", "religion", "religion_comment", "living_situation", "education", "education_comment", "job",
                        "income", "relationship", "relationship_comment", "interested_in", "interested_in_comment", "looking_for",
                        "looking_for_comment", "description", "user_name"}, "userID = ? AND siteID = ?", new String[]{String.valueOf(user.getUserId()),
                        String.valueOf(user.getSiteId())}, null, null, null);

        if (cursor.moveToNext()) {
            profile.setFirstName(cursor.isNull(0) ? null : cursor.getString(0));
            profile.setLastName(cursor.isNull(1) ? null : cursor.getString(1));
            profile.setAge(cursor.isNull(2) ? null : cursor.getInt(2));
            profile.setGender(cursor.isNull(3) ? null : cursor.getInt(3));
            profile.setGenderComment(cursor.isNull(4) ? null : cursor.getString(4));
            profile.setLivesAt(cursor.isNull(5) ? null : cursor.getString(5));
            profile.setDistance(cursor.isNull(6) ? null : cursor.getDouble(6));
            profile.setBirthDate(cursor.isNull(7) ? null : new Date(cursor.getLong(7) * 1000));
            profile.setSexualOrientation(cursor.isNull(8) ? null : cursor.getInt(8));
            profile.setSexualOrientationComment(cursor.isNull(9) ? null : cursor.getString(9));
            profile.setHeight(cursor.isNull(10) ? null : cursor.getInt(10));
            profile.setWeight(cursor.isNull(11) ? null : cursor.getInt(11));
            profile.setHairColor(cursor.isNull(12) ? null : cursor.getInt(12));
            profile.setHairColorComment(cursor.isNull(13) ? null : cursor.getString(13));
            profile.setStature(cursor.isNull(14) ? null : cursor.getInt(14));
            profile.setStatureComment(cursor.isNull(15) ? null : cursor.getString(15));
            profile.setHairLength(cursor.isNull(16) ? null : cursor.getInt(16));
            profile.setHairLengthComment(cursor.isNull(17) ? null : cursor.getString(17));
            profile.setEyeColor(cursor.isNull(18) ? null : cursor.getInt(18));
            profile.setEyeColorComment(cursor.isNull(19) ? null : cursor.getString(19));
            profile.setJewelry(cursor.isNull(20) ? null : cursor.getBlob(20));
            profile.setJewelryComment(cursor.isNull(21) ? null : cursor.getString(21));
            profile.setSmoker(cursor.isNull(22) ? null : cursor.getInt(22) != 0);
            profile.setOrigin(cursor.isNull(23) ? null : cursor.getString(23));
            profile.setOriginComment(cursor.isNull(24) ? null : cursor.getString(24));
            profile.setChildren(cursor.isNull(25) ? null : cursor.getInt(25));
            profile.setChildrenComment(cursor.isNull(26) ? null : cursor.getString(26));
            profile.setReligion(cursor.isNull(27) ? null : cursor.getInt(27));
            profile.setReligionComment(cursor.isNull(28) ? null : cursor.getString(28));
            profile.setLivingSituation(cursor.isNull(29) ? null : cursor.getString(29));
            profile.setEducation(cursor.isNull(30) ? null : cursor.getInt(30));
            profile.setEducationComment(cursor.isNull(31) ? null : cursor.getString(31));
            profile.setJob(cursor.isNull(32) ? null : cursor.getString(32));
            profile.setIncome(cursor.isNull(33) ? null : cursor.getDouble(33));
            profile.setRelationship(cursor.isNull(34) ? null : cursor.getInt(34));
            profile.setRelationshipComment(cursor.isNull(35) ? null : cursor.getString(35));
            profile.setInterestedIn(cursor.isNull(36) ? null : cursor.getBlob(36));
            profile.setInterestedInComment(cursor.isNull(37) ? null : cursor.getString(37));
            profile.setLookingFor(cursor.isNull(38) ? null : cursor.getBlob(38));
            profile.setLookingForComment(cursor.isNull(39) ? null : cursor.getString(39));
            profile.setDescription(cursor.isNull(40) ? null : cursor.getString(40));
            profile.setUsername(cursor.isNull(41) ? null : cursor.getString(41));

            ArrayList<Boolean> isPublic = new ArrayList<Boolean>();
            // Reads every profile_entry_public row, whatever its profileId, in table order.
            // replaceProfile keeps a single set of flags, so the order is the order they were
            // saved in.
            Cursor cursorIsPublic = db.query("profile_entry_public", new String[]{"isPublic"}, null, null, null, null, null);
            cursorIsPublic.moveToFirst();
            while (!cursorIsPublic.isAfterLast()) {
                isPublic.add(cursorIsPublic.getInt(0) != 0);
                cursorIsPublic.moveToNext();
            }

            cursorIsPublic.close();

            // set isPublic attribute of profile instance if data is available
            if (!isPublic.isEmpty()) {
                profile.setIsPublic(isPublic);
            }
        }

        cursor.close();
        return profile;
    }

    /**
     * Deletes and reinserts the user's profile row in one transaction. The public flags are
     * replaced as a whole only when the Profile carries a list, and each new flag row references
     * the new profile _id. userId/siteId match the userID/siteID columns because SQLite names are
     * case-insensitive.
     */
    public boolean replaceProfile(Profile profile, User user) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Delete old values, if any
            ArrayList<Boolean> profileEntryPublicCollection = profile.getIsPublic();
            if (profileEntryPublicCollection != null) {
                int deletedRowsProfilePublicEntries = db.delete("profile_entry_public", null, null);
                Log.d("DB", "DELETEd " + deletedRowsProfilePublicEntries + " rows from profile_entry_public");
            }
            int deletedRowsProfile = db.delete("profile", "userId = ? AND siteId = ?",
                    new String[]{String.valueOf(user.getUserId()), String.valueOf(user.getSiteId())});
            Log.d("DB", "DELETEd " + deletedRowsProfile + " rows from profile");

            // Insert new values
            ContentValues values = new ContentValues();
            values.put("userId", user.getUserId());
            values.put("siteId", user.getSiteId());
            values.put("first_name", profile.getFirstName());
            values.put("last_name", profile.getLastName());
            values.put("age", profile.getAge());
            values.put("gender", profile.getGender());
            values.put("gender_comment", profile.getGenderComment());
            values.put("lives_at", profile.getLivesAt());
            values.put("distance", profile.getDistance());
            values.put("birth_date", profile.getBirthDate() != null ? profile.getBirthDate().getTime() / 1000 : null);
            values.put("sexual_orientation", profile.getSexualOrientation());
            values.put("sexual_orientation_comment", profile.getSexualOrientationComment());
            values.put("height", profile.getHeight());
            values.put("weight", profile.getWeight());
            values.put("hair_color", profile.getHairColor());
            values.put("hair_color_comment", profile.getHairColorComment());
            values.put("stature", profile.getStature());
            values.put("stature_comment", profile.getStatureComment());
            values.put("hair_length", profile.getHairLength());
            values.put("hair_length_comment", profile.getHairLengthComment());
            values.put("eye_color", profile.getEyeColor());
            values.put("eye_color_comment", profile.getEyeColorComment());
            values.put("jewelry", profile.getJewelry());
            values.put("jewelry_comment", profile.getJewelryComment());
            values.put("smoker", profile.getSmoker());
            values.put("origin", profile.getOrigin());
            values.put("origin_comment", profile.getOriginComment());
            values.put("children", profile.getChildren());
            values.put("children_comment", profile.getChildrenComment());
            values.put("religion", profile.getReligion());
            values.put("religion_comment", profile.getReligionComment());
            values.put("living_situation", profile.getLivingSituation());
            values.put("education", profile.getEducation());
            values.put("education_comment", profile.getEducationComment());
            values.put("job", profile.getJob());
            values.put("income", profile.getIncome());
            values.put("relationship", profile.getRelationship());
            values.put("relationship_comment", profile.getRelationshipComment());
            values.put("interested_in", profile.getInterestedIn());
            values.put("interested_in_comment", profile.getInterestedInComment());
            values.put("looking_for", profile.getLookingFor());
            values.put("looking_for_comment", profile.getLookingForComment());
            values.put("description", profile.getDescription());
            values.put("user_name", profile.getUsername());
            long newProfileId = db.insert("profile", null, values);
            Log.d("DB", "INSERTed a row in profile, new id is " + newProfileId);
            if (profileEntryPublicCollection != null) {
                for(Boolean isPublic : profileEntryPublicCollection) {
                    values = new ContentValues();
                    values.put("profileId", newProfileId);
                    values.put("isPublic", isPublic);
                    long newProfilePublicEntryId = db.insert("profile_entry_public", null, values);
                    Log.d("DB", "INSERTed a row in profile_entry_public, new id is " + newProfilePublicEntryId);
                }
            }

            db.setTransactionSuccessful();
            rval = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if(rval)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"profile"}));
        else
            Log.e("DB", "error in UpdateProfile");
        return rval;
    }

    /**
     * Stores the date in seconds for the remote pair and posts a "profile" change; the date must
     * be non-null.
     */
    public boolean updateFriendsSinceDate(long userId, int siteId, Date friendsSinceDate) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("friends_since_date", friendsSinceDate.getTime() / 1000);
            long updatedId = db.update("user", values, "userId = ? and siteId = ?",
                    new String[]{String.valueOf(userId), String.valueOf(siteId)});
            Log.d("DB", "Updated a row in user, new id is " + updatedId);

            db.setTransactionSuccessful();
            rval = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if(rval)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"profile"}));
        else
            Log.e("DB", "error in UpdateProfile");
        return rval;
    }

    /**
     * Builds a PhoneContact with its numbers and emails, or returns null when the id is unknown or
     * the constructor throws.
     */
    public PhoneContact getPhoneContact(long phoneContactId) {
        PhoneContact rval = null;
        SQLiteDatabase db = getReadableDatabase();

        Cursor phoneContactCursor = db.rawQuery("SELECT display_name, lookup_key, avatarFilename " +
                "FROM phone_contact " +
                "WHERE _id = ? ", new String[]{String.valueOf(phoneContactId)});

        if(phoneContactCursor.moveToNext()) {
            String name = phoneContactCursor.isNull(0) ? null : phoneContactCursor.getString(0);
            String lookupKey = phoneContactCursor.isNull(1) ? null : phoneContactCursor.getString(1);
            String pictureFileName = phoneContactCursor.isNull(2) ? null : phoneContactCursor.getString(2);
            try {
                ArrayList<String> numbers = getPhoneNumbers(phoneContactId);
                ArrayList<String> emails = getPhoneEmails(phoneContactId);
                rval = new PhoneContact(name, lookupKey, numbers, emails, pictureFileName);
                rval.setId(phoneContactId);
            } catch (ModelException e) {
                e.printStackTrace();
            }
        }

        phoneContactCursor.close();

        return rval;
    }

    /**
     * Numbers of one address-book entry in table order.
     */
    public ArrayList<String> getPhoneNumbers(long phoneContactId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT phoneNumber " +
                "FROM phone_contact_number " +
                "WHERE phone_contact_id = ? ", new String[]{String.valueOf(phoneContactId)});

        ArrayList<String> rval = new ArrayList<>();
        while(c.moveToNext()) {
            rval.add(c.getString(c.getColumnIndex("phoneNumber")));
        }
        c.close();
        return rval;
    }

    /**
     * Email addresses of one address-book entry in table order.
     */
    public ArrayList<String> getPhoneEmails(long phoneContactId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT emailAddress " +
                "FROM phone_contact_email " +
                "WHERE phone_contact_id = ? ", new String[]{String.valueOf(phoneContactId)});

        ArrayList<String> rval = new ArrayList<>();
        while(c.moveToNext()) {
            rval.add(c.getString(c.getColumnIndex("emailAddress")));
        }
        c.close();
        return rval;
    }

    /**
     * The users whose moments are stored, each pair once.
     */
    public ArrayList<Pair<Long, Integer>> getMomentUserIds() {
        ArrayList<Pair<Long, Integer>> rval = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT userId, siteId FROM moment WHERE userId IS NOT NULL AND siteId IS NOT NULL", null);
        while (c.moveToNext())
            rval.add(Pair.of(c.getLong(0), c.getInt(1)));
        c.close();
        return rval;
    }

    /**
     * UNION removes duplicates, so a moment with both a new like and a new comment appears once.
     */
    public ArrayList<Pair<Long, Integer>> getPendingMomentKeys() {
        ArrayList<Pair<Long, Integer>> rval = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor momentKeysCursor = db.rawQuery("SELECT moment_id,site_id " +
                "FROM new_like " +
                "UNION " +
                "SELECT moment_id,site_id " +
                "FROM new_comment", null);

        while(momentKeysCursor.moveToNext()) {
            Pair<Long, Integer> newPair = Pair.of(momentKeysCursor.getLong(0), momentKeysCursor.getInt(1));
            rval.add(newPair);
        }
        momentKeysCursor.close();

        return rval;
    }

    /**
     * Adds one marker row per call, so two likes on one moment give two rows and countNewLikes
     * returns 2. The posted event is named new_post_count.
     */
    public boolean addNewLike(long momentId, int siteId) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("moment_id", momentId);
            values.put("site_id", siteId);
            long rowId = db.insert("new_like", null, values);

            if(rowId != -1) {
                Log.d("DB", "successfully INSERTed a row in new_post_count, got id: " + rowId);
                rval = true;
            }
            else {
                Log.e("DB", "failed to INSERT a row in new_post_count, rval = " + rowId);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            rval = false;
        } finally {
            db.endTransaction();
        }

        if(rval)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"new_post_count"}));
        else
            Log.e("DB", "error in updateNewCommentAndLikeCount");
        return rval;
    }

    /**
     * Same as addNewLike for comments, with the same new_post_count event.
     */
    public boolean addNewComment(long momentId, int siteId) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("moment_id", momentId);
            values.put("site_id", siteId);
            long rowId = db.insert("new_comment", null, values);

            if(rowId != -1) {
                Log.d("DB", "successfully INSERTed a row in new_comment, got id: " + rowId);
                rval = true;
            }
            else {
                Log.e("DB", "failed to INSERT a row in new_comment, rval = " + rowId);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            rval = false;
        } finally {
            db.endTransaction();
        }

        if(rval)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"new_post_count"}));
        else
            Log.e("DB", "error in updateNewCommentAndLikeCount");
        return rval;
    }

    /**
     * Counts rows, not distinct moments.
     */
    public int countNewLikes() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor rows = db.rawQuery("SELECT count(*) FROM new_like", null);
        int rval = 0;
        if(rows.moveToNext()) {
            rval = rows.getInt(0);
        }
        rows.close();
        return rval;
    }

    public int countNewComments() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor rows = db.rawQuery("SELECT count(*) FROM new_comment", null);
        int rval = 0;
        if(rows.moveToNext()) {
            rval = rows.getInt(0);
        }
        rows.close();
        return rval;
    }

    /**
     * Replaces blocked_user wholesale in one transaction.
     */
    public boolean saveBlockedUsers(ArrayList<Pair<Long, Integer>> blockedUsers) {
        boolean rval =  false;
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Delete old values, if any
            int deletedRowsBlockedUsers = db.delete("blocked_user", null, null);
            Log.d("DB", "DELETEd " + deletedRowsBlockedUsers + " row from blocked_user");

            boolean allInserted = true;
            for(Pair<Long, Integer> blockedUser : blockedUsers) {
                // Insert new values
                ContentValues values = new ContentValues();
                values.put("userId", blockedUser.first);
                values.put("siteId", blockedUser.second);
                long newBlockedUserId = db.insert("blocked_user", null, values);

                if(newBlockedUserId != -1)
                    Log.d("DB", "successfully INSERTed a row in blocked_user, got id: " + newBlockedUserId);
                else {
                    Log.e("DB", "failed to INSERT a row in blocked_user, rval = " + newBlockedUserId);
                    allInserted = false;
                    break;
                }
            }
            // A failed insert stops the loop, but the rows inserted so far are still committed
            rval = allInserted;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            rval = false;
        } finally {
            db.endTransaction();
        }

        if(rval)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"blocked_user"}));
        else
            Log.e("DB", "error in updateBlockedUsers");
        return rval;

    }

    /**
     * Returns an empty string when the chat does not exist, and null when its stored draft is
     * null.
     */
    public String getChatInputText(long chatId) {
        String retVal = "";

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT currentInputText FROM chat WHERE _id = ?",
                new String[]{String.valueOf(chatId)});
        if(c.moveToFirst()) {
            retVal = c.getString(0);
        }
        c.close();
        return retVal;
    }

    /**
     * True when the chat row was updated; no event is posted.
     */
    public boolean setChatInputText(long chatId, String newInputText) {
        boolean retVal = false;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("currentInputText", newInputText);

        int retValval = db.update("chat", values, "_id = ?", new String[]{String.valueOf(chatId)});
        retVal = retValval != 0;

        return retVal;
    }

    /**
     * Encodes the text as Base64 of its UTF-8 bytes, as saveMoments does, so loadMoment decodes
     * it.
     */
    public boolean setMomentContent(long momentId, String newContent) {
        boolean retVal = false;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("content", Base64.encodeToString(newContent.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));

        int retValval = db.update("moment", values, "_id = ?", new String[]{String.valueOf(momentId)});
        retVal = retValval != 0;
        if(retVal)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"moment"}));

        return retVal;
    }

    /**
     * Updates isContact on the row with this local _id; true when a row matched.
     */
    public boolean setUserContact(boolean contact, long userId) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isContact", contact ? 0 : 1);

        return db.update("user", values, "_id = ?", new String[]{String.valueOf(userId)}) > 0;
    }

    /**
     * Same update, matched by the remote pair.
     */
    public boolean setUserContactBySite(boolean contact, long userId, int site) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isContact", contact ? 0 : 1);

        return db.update("user", values, "userId = ? and siteId = ?", new String[]{String.valueOf(userId), String.valueOf(site)}) > 0;
    }

    /**
     * Both deletes run because + does not short-circuit; the result is true when either one
     * removed rows.
     */
    public boolean clearNewLikesAndComments() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("new_comment", null, null) + db.delete("new_like", null, null) > 0;
    }

    /**
     * Stores the value as given on the chat row.
     */
    public boolean setChatStartDate(long chatId, long epochTime) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("startDateMessage", epochTime);

        return db.update("chat", values, "_id = ?", new String[]{String.valueOf(chatId)}) > 0;
    }

    /**
     * A null stored value reads as 0 through getLong; an absent chat gives null.
     */
    public Long getChatStartDate(long chatId) {
        Long retVal = null;

        SQLiteDatabase db =  getReadableDatabase();

        Cursor c = db.rawQuery("SELECT startDateMessage FROM chat WHERE _id = ?", new String[]{String.valueOf(chatId)});

        if(c.moveToNext()) {
            retVal = c.getLong(0);
        }
        c.close();
        return retVal;
    }

    /**
     * Deletes moment rows only. Comments, attachment links and files stay, and no event is posted.
     */
    public boolean deleteAllMoments() {
        SQLiteDatabase db =  getReadableDatabase();

        return db.delete("moment", null, null) > 0;
    }

    /**
     * Sets liked to 1, then raises like_count by one, so 4 becomes 5. Returns false when the
     * picture does not exist.
     */
    public boolean likeProfilePicture(long profilePictureId) {
        boolean retVal;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("liked", 1);
        retVal = db.update("profile_picture", values, "_id = ?", new String[]{String.valueOf(profilePictureId)}) > 0;
        if(retVal)
            retVal = adjustProfilePictureLikes(profilePictureId, true);

        return retVal;
    }

    /**
     * Sets liked to 0, then lowers like_count by one.
     */
    public boolean unlikeProfilePicture(long profilePictureId) {
        boolean retVal;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("liked", 0);
        retVal = db.update("profile_picture", values, "_id = ?", new String[]{String.valueOf(profilePictureId)}) > 0;
        if(retVal)
            retVal = adjustProfilePictureLikes(profilePictureId, false);

        return retVal;
    }

    /**
     * Reads, adjusts and writes back like_count. A null count reads as 0, so a decrement from null
     * stores -1.
     */
    public boolean adjustProfilePictureLikes(long profilePictureId, boolean increase) {
        boolean retVal = false;

        SQLiteDatabase db =  getWritableDatabase();

        int query_rval = 0;
        Cursor likeCursor = db.rawQuery("SELECT like_count FROM profile_picture WHERE _id = ?", new String[]{String.valueOf(profilePictureId)});
        if(likeCursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            if(increase)
                values.put("like_count", likeCursor.getInt(0) + 1);
            else
                values.put("like_count", likeCursor.getInt(0) - 1);
            query_rval = db.update("profile_picture", values, "_id = ?", new String[]{String.valueOf(profilePictureId)});
        }
        likeCursor.close();
        if(query_rval > 0) {
            retVal = true;
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"profile_picture"}));
        }

        return retVal;
    }

    /**
     * Reads the count from the first picture with this file_store_id and writes that count plus or
     * minus one to every picture sharing it.
     */
    public boolean adjustProfilePictureLikesByFileStore(long fileStoreId, boolean increase) {
        boolean retVal = false;

        SQLiteDatabase db =  getWritableDatabase();

        int query_rval = 0;
        Cursor likeCursor = db.rawQuery("SELECT like_count FROM profile_picture WHERE file_store_id = ?", new String[]{String.valueOf(fileStoreId)});
        if(likeCursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            if(increase)
                values.put("like_count", likeCursor.getInt(0) + 1);
            else
                values.put("like_count", likeCursor.getInt(0) - 1);
            query_rval = db.update("profile_picture", values, "file_store_id = ?", new String[]{String.valueOf(fileStoreId)});
        }
        likeCursor.close();
        if(query_rval > 0) {
            retVal = true;
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"profile_picture"}));
        }

        return retVal;
    }

    /**
     * Returns null when the user is not cached; a null popup_date reads as 0.
     */
    public Long getPopupDate(long userId, long siteId) {
        Long retVal = null;

        SQLiteDatabase db =  getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT popup_date FROM user WHERE userId = ? AND siteId = ?", new String[]{String.valueOf(userId), String.valueOf(siteId)});

        if(cursor.moveToFirst()) {
            retVal = cursor.getLong(0);
        }
        cursor.close();

        return retVal;
    }

    /**
     * True when a user row with the remote pair was updated.
     */
    public boolean setPopupDate(long userId, long siteId, long epochTime) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("popup_date", epochTime);

        return db.update("user", values, "userId = ? and siteId = ?", new String[]{String.valueOf(userId), String.valueOf(siteId)}) > 0;
    }

    /**
     * With a non-zero notificationId, removes that notification's rows and any with notificationId
     * 0 for the chat; with 0, removes every row of the chat. No event is posted.
     */
    public boolean deleteGroupNotificationSettings(ContactNotificationSettings contactNotificationSettings, long chatId, int siteId) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            int deletedRowsProfile;
            if (contactNotificationSettings.getNotificationId() != 0) {
                deletedRowsProfile = db.delete("group_notification_setting",
                        "chatId = ?  AND chatSiteId = ? AND ((notificationId = ? AND notificationSiteId = ?) OR (notificationId = 0))",
                        new String[]{String.valueOf(chatId), String.valueOf(siteId), String.valueOf(contactNotificationSettings.getNotificationId()), String.valueOf(contactNotificationSettings.getNotificationSiteId())});
            } else {
                deletedRowsProfile = db.delete("group_notification_setting",
                        "chatId = ?  AND chatSiteId = ?",
                        new String[]{String.valueOf(chatId), String.valueOf(siteId)});

            }

            Log.d("DB", "DELETEd " + deletedRowsProfile + " rows from group_notification_setting");

            db.setTransactionSuccessful();
            rval = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return rval;
    }

    /**
     * Matches userId alone, across sites, and returns the first match or null.
     */
    public Long getAvatarId(long userId) {
        SQLiteDatabase db =  getReadableDatabase();
        Cursor c = db.rawQuery("select avatarId from user where userId = ?", new String[]{String.valueOf(userId)});
        Long avatarId = null;
        if(c.moveToNext()) {
            avatarId = c.getLong(0);
        }

        c.close();
        return avatarId;
    }

    /**
     * Contacts whose userId appears in sent_sexy_request; siteId is not compared. The getCount in
     * the log line runs the query before the cursor is returned.
     */
    public Cursor getContactsWithSexyRequest() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT u._id, u.username, u.userId, u.siteId, u.avatarId, u.avatarSiteId, u.latitude, u.longitude, u.avatarFilename FROM user u " +
                "WHERE isContact = 1 AND u.userId IN (SELECT c.userId FROM sent_sexy_request c " +
                ")" +
                "ORDER BY u.username COLLATE LOCALIZED ASC ";

        Cursor c = db.rawQuery(sql, new String[]{});
        Log.e("Debug", "db " + c.getCount());
        return c;
    }

    /**
     * Compares the number of distinct reader usernames with the number of distinct members minus
     * one, so a group of 5 needs 4 readers. groupId is bound both as the read rows' chat_id and as
     * group_member.group_id.
     */
    public boolean isMessageReadByAllGroupMembers(long id, long groupId) {
        SQLiteDatabase db =  getReadableDatabase();

        Log.e("Debug", "message_id " + id + " groupId " + groupId);
        Long count = null;
        Cursor c = db.rawQuery("SELECT COUNT(DISTINCT u.username) FROM user u INNER JOIN user_has_read_message_in_group_chat uh ON u._id = uh.user_id WHERE message_id = ? AND chat_id = ?",
                new String[]{String.valueOf(id), String.valueOf(groupId)});
        if(c.moveToFirst()) {
            count = c.getLong(0);
        }
        c.close();

        // The sender is a member of the group but does not read its own message
        c = db.rawQuery("SELECT COUNT(DISTINCT memberId) FROM group_member WHERE group_id = ? ",
                new String[]{String.valueOf(groupId)});
        Long groupCount = null;
        if(c.moveToFirst()) {
            groupCount = c.getLong(0) - 1;
        }
        c.close();

        boolean readForGroup = count != null ? count.equals(groupCount) : groupCount == null;
        Log.e("Debug", "count " + count + " groupCount " + groupCount);
        return readForGroup;
    }


    /**
     * Clears isContact for the remote pair; the user row itself stays cached.
     */
    public boolean removeContact(long userId, int siteId) {
        boolean rval = false;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isContact", 0);
        if (db.update("user", values, "userId = ? AND siteId = ?", new String[]{String.valueOf(userId), String.valueOf(siteId)}) != 0) {
            Log.d("DB", "Successfully DELETED a row from sent_sexy_request");
            rval = true;
        }
        return rval;
    }

    /**
     * Removes rows left pointing at deleted rows: messages of missing chats, flags and attachments
     * of missing messages, members of missing groups. All or nothing in one transaction.
     */
    public boolean cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        db.beginTransaction();
        try {
            // Order matters: messages of absent chats go first, so the next two deletes also catch
            // the flags and attachment links of those messages.
            db.delete("message", "chat_id NOT IN (SELECT _id FROM chat)", null);
            db.delete("message_flags", "message_id NOT IN (SELECT _id FROM message)", null);
            db.delete("message_attachment", "message_id NOT IN (SELECT _id FROM message)", null);
            // group_id refers to the local groups._id, so memberships of removed group rows go
            // here.
            db.delete("group_member", "group_id NOT IN (SELECT _id FROM groups)", null);
            db.setTransactionSuccessful();
            success = true;
        } finally {
            db.endTransaction();
        }
        if (success)
            EventBus.getDefault().post(createTableChangeEvent("message", "message_flags", "message_attachment", "group_member"));
        return success;
    }
}
