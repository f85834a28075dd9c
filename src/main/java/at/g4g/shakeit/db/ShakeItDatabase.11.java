package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.PhoneContact;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;

import de.greenrobot.event.EventBus;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

public class ShakeItDatabase extends SQLiteOpenHelper {
    private final Context context;
    private static ShakeItDatabase instance = null;

    public boolean replaceProfile(Profile profile, User user) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Delete old values, if any
            ArrayList<Boolean> profileEntryPublicCollection = profile.getProfileEntryPublicList();
            // The public-flag table is cleared only when the new profile carries a list, so a null
            // list keeps the existing rows. When it is cleared, every row of profile_entry_public
            // is removed, not only those linked to this user.
            if (profileEntryPublicCollection != null) {
                int deletedRowsProfilePublicEntries = db.delete("profile_entry_public", null, null);
                Log.d("DB", "DELETEd " + deletedRowsProfilePublicEntries + " rows from profile_entry_public");
            }
            // The old profile row is deleted before the insert so that at most one profile row per
            // userId and siteId is written here. Both steps share the transaction, so a failure
            // leaves the old profile in place.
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
            // The Date is stored as whole epoch seconds, with milliseconds truncated. For example,
            // 1500000000123 ms is stored as 1500000000. A null birth date is stored as NULL.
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
            values.put("user_name", profile.getUserName());
            long newProfileId = db.insert("profile", null, values);
            Log.d("DB", "INSERTed a row in profile, new id is " + newProfileId);
            // Each flag becomes its own row linked to the new profile id, stored in the order of
            // the list.
            if (profileEntryPublicCollection != null) {
                for(Boolean isPublic : profileEntryPublicCollection) {
                    values = new ContentValues();
                    values.put("profileId", newProfileId);
                    values.put("isPublic", isPublic);
                    long newProfilePublicEntryId = db.insert("profile_entry_public", null, values);
                    Log.d("DB", "INSERTed a row in profile_entry_public, new id is " + newProfilePublicEntryId);
                }
            }

            // The transaction is only marked successful once every statement has run. Any
            // exception rolls the whole replacement back and makes this method return false.
            db.setTransactionSuccessful();
            rval = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Listeners hear about the change only after the transaction has ended, so they never read
        // a half-written profile.
        if(rval)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"profile"}));
        else
            Log.e("DB", "error in UpdateProfile");
        return rval;
    }

    public boolean updateFriendsSinceDate(long userId, int siteId, Date friendsSinceDate) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The date is stored as epoch seconds, the same unit as birth_date. A null date throws
            // inside the try, and the method then returns false.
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
                db.close();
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

    public ArrayList<Pair<Long, Integer>> getPendingMomentKeys() {
        ArrayList<Pair<Long, Integer>> rval = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // UNION drops duplicate pairs, so a moment that has both a pending like and a pending
        // comment is listed once.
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

    public boolean addNewLike(long momentId, int siteId) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("moment_id", momentId);
            values.put("site_id", siteId);
            long rowId = db.insert("new_like", null, values);

            // insert returns -1 instead of throwing when the row cannot be written. The
            // transaction still commits, but this method reports false and posts no event.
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

    public boolean addNewComment(long momentId, int siteId) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("moment_id", momentId);
            values.put("site_id", siteId);
            long rowId = db.insert("new_comment", null, values);

            // insert returns -1 instead of throwing when the row cannot be written. The
            // transaction still commits, but this method reports false and posts no event.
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

    public int countNewLikes() {
        SQLiteDatabase db = getReadableDatabase();
        // count(*) always yields exactly one row, so 0 is returned for an empty table.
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
     * Replaces the whole blocked_user table with the given pairs. An empty list leaves the table
     * empty and returns true. A null list throws inside the try, which rolls back the delete.
     */
    public boolean replaceBlockedUsers(ArrayList<Pair<Long, Integer>> blockedUsers) {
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
     * Returns an empty string only when no chat row has this id.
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
     * Returns false when no chat row matched. Unlike the other setters, it posts no table-change
     * event.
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

    public boolean setMomentContent(long momentId, String newContent) {
        boolean retVal = false;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // The text is stored as Base64 of its UTF-8 bytes, so readers must decode it the same way.
        // Base64.DEFAULT inserts line breaks into the output. A null newContent throws before any
        // update runs.
        values.put("content", Base64.encodeToString(newContent.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));

        int retValval = db.update("moment", values, "_id = ?", new String[]{String.valueOf(momentId)});
        retVal = retValval != 0;
        if(retVal)
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"moment"}));

        return retVal;
    }

    public boolean setUserContact(boolean contact, long userId) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isContact", contact ? 0 : 1);

        return db.update("user", values, "_id = ?", new String[]{String.valueOf(userId)}) > 0;
    }

    public boolean setUserContactBySite(boolean contact, long userId, int site) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isContact", contact ? 0 : 1);

        return db.update("user", values, "userId = ? and siteId = ?", new String[]{String.valueOf(userId), String.valueOf(site)}) > 0;
    }

    /**
     * Both deletes always run, because + does not short-circuit. The result is true if either
     * table had rows.
     */
    public boolean clearNewLikesAndComments() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("new_comment", null, null) + db.delete("new_like", null, null) > 0;
    }

    public boolean setChatStartDate(long chatId, long epochTime) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("startDateMessage", epochTime);

        return db.update("chat", values, "_id = ?", new String[]{String.valueOf(chatId)}) > 0;
    }

    /**
     * Returns null only when no chat row matches.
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

    public boolean deleteAllMoments() {
        SQLiteDatabase db =  getReadableDatabase();

        return db.delete("moment", null, null) > 0;
    }

    public boolean likeProfilePicture(long profilePictureId) {
        boolean retVal;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("liked", 1);
        // The like counter is adjusted only after the liked flag update has matched a row.
        retVal = db.update("profile_picture", values, "_id = ?", new String[]{String.valueOf(profilePictureId)}) > 0;
        if(retVal)
            retVal = adjustProfilePictureLikes(profilePictureId, true);

        return retVal;
    }

    public boolean unlikeProfilePicture(long profilePictureId) {
        boolean retVal;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("liked", 0);
        // The like counter is adjusted only after the liked flag update has matched a row.
        retVal = db.update("profile_picture", values, "_id = ?", new String[]{String.valueOf(profilePictureId)}) > 0;
        if(retVal)
            retVal = adjustProfilePictureLikes(profilePictureId, false);

        return retVal;
    }

    /**
     * This is a read-then-write on like_count, outside any transaction. For example, a count of 4
     * becomes 5 when increasing and 3 when decreasing. An event is posted only when the update
     * touched a row.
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

    public boolean adjustProfilePictureLikesByFileStore(long fileStoreId, boolean increase) {
        boolean retVal = false;

        SQLiteDatabase db =  getWritableDatabase();

        int query_rval = 0;
        // The count is read from the first row with this file_store_id, and the adjusted value is
        // written to every row sharing it.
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
     * Returns null when no user row matches this userId and siteId.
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

    public boolean setPopupDate(long userId, long siteId, long epochTime) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("popup_date", epochTime);

        return db.update("user", values, "userId = ? and siteId = ?", new String[]{String.valueOf(userId), String.valueOf(siteId)}) > 0;
    }

    /**
     * Removes notification settings for one chat. This method posts no table-change event.
     */
    public boolean deleteGroupNotificationSettings(ContactNotificationSettings contactNotificationSettings, long chatId, int siteId) {
        boolean rval =  false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            int deletedRowsProfile;
            // With a concrete notification id, this removes the settings for that notification
            // plus the chat's rows whose notificationId is 0. With id 0, every setting of the chat
            // is removed.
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
     * Only userId is matched, not siteId. If several rows match, the avatar of the first returned
     * row is used. Returns null when none match.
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
     * The cursor is returned open, so the caller owns it and must close it.
     */
    public Cursor getContactsWithSexyRequest() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT u._id, u.username, u.userId, u.siteId, u.avatarId, u.avatarSiteId, u.latitude, u.longitude, u.avatarFilename FROM user u " +
                "WHERE isContact = 1 AND u.userId = (SELECT c.userId FROM sent_sexy_request c " +
                ")" +
                "ORDER BY u.username COLLATE LOCALIZED ASC ";

        Cursor c = db.rawQuery(sql, new String[]{});
        Log.e("Debug", "db " + c.getCount());
        return c;
    }

    /**
     * A message counts as read by the group when the number of distinct readers equals the number
     * of distinct members minus one.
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
            // The sender is subtracted because it never reads its own message. For example, a
            // group of 4 members needs 3 distinct readers.
            groupCount = c.getLong(0) - 1;
        }
        c.close();

        // Both COUNT queries always return a row, so both values are set and the comparison is
        // numeric.
        boolean readForGroup = count != null ? count.equals(groupCount) : groupCount == null;
        Log.e("Debug", "count " + count + " groupCount " + groupCount);
        return readForGroup;
    }


    /**
     * Clears the contact flag but keeps the user row. Returns false when no user matches userId
     * and siteId.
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

}
