package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages the app's SQLite database.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {
    private static ShakeItDatabase instance = null;
    private final Context context;
    private BaseConfiguration preferences;

    public boolean replaceLookAroundResults(ArrayList<LookAroundResult> lookAroundResult) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and inserts share one transaction, so readers see either the whole old set or
            // the whole new set; an empty list commits an empty table.
            int affectedRows = db.delete("look_around_results", null, null); // clear old table
            Log.d("DB", "DELETED " + affectedRows + " rows from look_around_results");
            for (LookAroundResult t : lookAroundResult) {
                ContentValues values = new ContentValues();
                values.put("userId", t.getUserId());
                values.put("siteId", t.getSiteId());
                values.put("latitude", t.getLatitude());
                values.put("longitude", t.getLongitude());
                values.put("gender", t.getRank());
                // insert reports a failed row by returning -1 rather than throwing, so one
                // rejected row does not clear success or roll back the others.
                long rval = db.insert("look_around_results", null, values);
                Log.d("DB", "INSERTed a row in look_around_results, new id is " + rval);
            }
            // Without this mark, endTransaction rolls back the delete as well, leaving the
            // previous results in place.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Listeners are told only after a committed change; a rolled-back replace sends no event.
        if (success) {
            EventBus.a().e(createTableChangeEvent(new String[]{"look_around_results"}));
        }
        return success;
    }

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
                // Dates are stored as whole epoch seconds, so 1500 ms is stored as 1 and the
                // millisecond part is dropped.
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
            // A missing preference counts as 0, so visitors from every time are counted toward the
            // badge.
            Long lastViewed = preferences.getLong("visitors_last_viewed");
            if (lastViewed == null)
                lastViewed = 0l;
            // The badge is recomputed only after the commit, so it counts the rows just written.
            Utils.storeBadgeCount(preferences, context, "visitorBadgeCount", countVisitorsSince(lastViewed));

            EventBus.a().e(createTableChangeEvent(new String[]{"visitor"}));
        }
        return success;
    }

    public boolean saveVisitor(Triple<Long, Integer, Date> block) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The existence check and the write run in one transaction, so both see the same state
            // of the userId and siteId pair.
            final Cursor cursor = db.rawQuery("Select _id from visitor where userId = ? and siteId = ?",
                    new String[]{
                            String.valueOf(block.first), String.valueOf(block.second)
                    });
            long affectedRows = 0;
            ContentValues values = new ContentValues();
            values.put("userId", block.first);
            values.put("siteId", block.second);
            values.put("last_visited", block.third.getTime() / 1000);
            // An existing row for the same userId and siteId is overwritten, so saving a repeat
            // visit moves last_visited rather than adding a second row.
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
                // On this branch affectedRows holds the new row id, or -1 if the insert failed.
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

            EventBus.a().e(createTableChangeEvent(new String[]{"visitor"}));
        }
        return success;
    }

    /**
     * Writes a user row and returns false when no row was inserted or when the update did not hit
     * exactly one row; a matched row's id is written back into the user.
     */
    public boolean saveUser(IUser user) {
        SQLiteDatabase db = getWritableDatabase();

        Long rval = user.getId();

        // Without a database id the row is looked up by userId and siteId; only when none matches
        // is a new row inserted.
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

                // A null avatar filename on the incoming user is filled from the stored row, so a
                // save without one keeps the stored value.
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
        // Stored as epoch seconds; a null date is stored as SQL NULL.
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
            // A stored non-empty phone number wins over the incoming one; the incoming number is
            // used only when the stored value is null or empty.
            String phoneNumber = getUserPhoneNumber(rval);
            if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length() > 0) {
                values.put("phoneNumber", phoneNumber);
            } else {
                values.put("phoneNumber", user.getPhoneNumber());
            }
            long affectedRows = db.update("user",
                    values,
                    "_id = ?", new String[]{String.valueOf(user.getId())});
            // Any count other than one, including zero when the _id no longer exists, is reported
            // as failure.
            if (affectedRows == 1) {
                Log.d("DB", "successfully UPDATEd row with _id " + user.getId() + " into user");
            } else {
                Log.e("DB", "failed to UPDATE a row in user, message _id = " + user.getId() + ", affected rows = " + affectedRows);
                success = false;
            }
        }

        if (success) {
            EventBus.a().e(createTableChangeEvent(new String[]{"user"}));
        } else {
            Log.e("DB", "error inserting or updating a row in user");
        }

        return success;
    }

    /**
     * Returns an empty string when no row has this _id, so the caller falls back to the incoming
     * number.
     */
    private String getUserPhoneNumber(Long rval) {
        final Cursor usercursor = getWritableDatabase().query("user",
                new String[]{"phoneNumber"},
                "_id = ?",
                new String[]{String.valueOf(rval)},
                null, null, null);
        if (usercursor.moveToNext()) {
            return usercursor.getString(0);
        }
        return "";
    }

    /**
     * Saves a group and, when members is not null, replaces its whole member list; a null list
     * leaves the stored members untouched, while an empty list removes them all.
     */
    public boolean saveGroup(Group group, List<Pair<Long, Integer>> members) {
        SQLiteDatabase db = getWritableDatabase();

        Long rval = group.getId(); // get group.id
        // The lookup runs before the transaction starts; the matched id and stored avatar filename
        // are copied into the group.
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

            // Members are rewritten only once the group row has an id, since group_id comes from
            // group.getId().
            if (success && members != null) {

                long affectedRows = db.delete("group_member",
                        "group_id = ?", new String[]{String.valueOf(group.getId())});
                Log.d("DB", "DELETEd " + affectedRows + " rows from group_member");

                for (Pair<Long, Integer> member : members) { //save all members
                    ContentValues memberValues = new ContentValues();
                    memberValues.put("group_id", group.getId());
                    memberValues.put("memberId", member.first);
                    memberValues.put("memberSiteId", member.second);
                    rval = db.insert("group_member", null, memberValues);
                    Log.d("DB", "INSERTed a row in group_member, new id is " + rval);
                }
            }
            // A failed group write leaves the transaction unmarked, so endTransaction rolls back
            // everything done in it.
            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            // Runs even when an exception escapes, rolling back an unmarked transaction before the
            // exception propagates.
            db.endTransaction();
        }

        if (success) {
            if (members != null) {
                EventBus.a().e(createTableChangeEvent(new String[]{"group", "group_member"}));
            } else {
                EventBus.a().e(createTableChangeEvent(new String[]{"group"}));
            }
        } else {
            Log.e("DB", "error inserting or updating a row in group or group_member");
        }

        return success;
    }

    public boolean addGroupMember(Group group, Pair<Long, Integer> groupMember) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues memberValues = new ContentValues();

        // The group must already have its database id; group_id is taken from getId().
        memberValues.put("group_id", group.getId());
        memberValues.put("memberId", groupMember.first);
        memberValues.put("memberSiteId", groupMember.second);

        long rval = db.insert("group_member", null, memberValues);
        Log.d("DB", "INSERTed a row in group_member, new id is " + rval);

        EventBus.a().e(createTableChangeEvent(new String[]{"group_member"}));

        return true;
    }

    /**
     * Latest message time in the chat, ignoring messages from the given sender; returns null when
     * the chat id cannot be resolved or when no message matches.
     */
    public Date getLatestMessageDate(Chat chat, long notUserId, int notSiteId) {
        Date latestMessageDate;

        SQLiteDatabase db = getReadableDatabase();

        // A resolved chat id is stored on the chat, so later calls skip this lookup.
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
        // MAX over zero rows still returns one row holding NULL, so the null check is what detects
        // an empty result.
        if (messageCursor.moveToNext()) {
            if (!messageCursor.isNull(0)) {
                // Timestamps are stored in seconds, so 1700 becomes 1700000 ms.
                latestMessageDate = new Date(messageCursor.getLong(0) * 1000);
            }
        }
        messageCursor.close();

        return latestMessageDate;
    }

    /**
     * Same as getLatestMessageDate, but across all chats.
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
     * Oldest message time in the chat, or null when the chat id cannot be resolved or the chat has
     * no messages.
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
     * Oldest message time across all chats, or null when there are no messages.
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
     * Returns the username for type 0 chats and the group name for type 1 chats; when neither
     * joins, a chat whose userId is 42 is labelled "(unknown chat 42)". Returns null when no chat
     * has this _id.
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

    public ArrayList<Picture> getOwnProfilePictures() {
        SQLiteDatabase db = getReadableDatabase();

        Pair<Long, Integer> loginPair = preferences.getLoginPair();
        String loginId = String.valueOf(loginPair.first);
        String loginSiteId = String.valueOf(loginPair.second);


        ArrayList<Picture> result = new ArrayList<Picture>();

        String order_by = "timestamp DESC";
        // Selects the pictures whose userId and siteId differ from the stored login pair.
        String where = " NOT(userId == ? AND siteId == ?) ";
        String[] where_args = {loginId, loginSiteId};
        // The last projection entry already contains commas, so the query yields separate columns
        // file_store_id, thumbnail, type, userId and siteId at indices 6 to 10.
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
        // The row _id is kept in ownerId, which deleteProfilePicture and
        // deleteUnusedProfilePictures use as the key.
        while (picturesCursor.moveToNext()) {
            Picture photo = new Picture();
            photo.setOwnerId(picturesCursor.getLong(0));
            photo.setTitle(picturesCursor.getString(1));
            photo.setDescription(picturesCursor.getString(2));
            photo.setTags(picturesCursor.getString(3));
            photo.setShared(picturesCursor.getInt(4) != 0);
            photo.setTimestamp(picturesCursor.getLong(5));

            photo.setId(picturesCursor.getInt(8));
            photo.setAlbumId(picturesCursor.getLong(9));
            photo.setRating(picturesCursor.getInt(10));

            // A picture is added to the result only when its stored file is found.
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
                    this.toStoredFile(store_file);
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
     * Pictures of one user, site and type, newest first; type, userId and siteId are copied from
     * the arguments rather than read from the row.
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

            // A picture is added to the result only when its stored file is found.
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
                    this.toStoredFile(store_file);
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
     * Deletes this user's rows of the given type whose _id matches no picture's ownerId; an empty
     * list deletes all of them. The files on disk are left in place.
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
            // Each row is checked against the whole list, so this costs rows times pictures
            // comparisons.
            while (cursor.moveToNext()) {
                long id_pic = cursor.getLong(0);
                boolean found = false;
                for (Picture pi : pictures) {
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
}
