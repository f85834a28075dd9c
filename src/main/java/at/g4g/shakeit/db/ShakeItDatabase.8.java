package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;
import android.util.Log;

import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLite helper for the app's tables. Every successful write posts a table-change event naming the
 * tables it touched, and a failed write posts none.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {
    private final Context context;

    private static ShakeItDatabase instance = null;


    /**
     * Inserts or updates all pictures in one transaction and stops at the first failure. On
     * success the row ids are written back into the pictures and a table-change event naming
     * "profile_picture" is passed to the default EventBus.
     */
    public boolean saveProfilePictures(long userId, int siteId, int type, ArrayList<Picture> pictures) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (Picture picture : pictures) {
                Long id = picture.getOwnerId();
                // A picture without a row id is matched to an existing row by user, site, type and
                // stored file, so saving the same file again updates that row instead of adding a
                // duplicate.
                if (id == null) {
                    Cursor cursor = db.query("profile_picture", new String[]{"_id", "is_preview",
                                    "timestamp"},
                            "userId = ? AND siteId = ? AND type = ? AND file_store_id = ?",
                            new String[]{String.valueOf(userId), String.valueOf(siteId), String.valueOf(type),
                                    String.valueOf(picture.getFile().getId())}, null, null, null);


                    if (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        picture.setOwnerId(id);
                        // Values from the stored row fill in only what the caller left null;
                        // anything the caller set wins over the database.
                        if (picture.getShared() == null)
                            picture.setShared(cursor.getInt(1) != 0 ? true : false);
                        if (picture.getTimestamp() == null)
                            picture.setTimestamp(cursor.getLong(2));

                    }

                    cursor.close();
                }


                // Timestamps are stored in whole seconds, e.g. 1,700,000,000,123 ms becomes
                // 1,700,000,000.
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
                values.put("liked", picture.isFlagged());
                values.put("like_count", picture.getPosition());


                if (picture.getData() != null) {
                    values.put("thumbnail", Base64.encodeToString(picture.getData(), Base64.DEFAULT));

                }

                // userId, siteId and type are written only on insert; an update never moves a row
                // to another owner or type.
                if (id == null) {

                    values.put("userId", userId);
                    values.put("siteId", siteId);
                    values.put("type", type);

                    Long rval = db.insert("profile_picture", null, values);
                    if (rval != -1l) {
                        Log.d("DB", "successfully INSERTed a row in profile_picture, got id: " + rval);
                        picture.setOwnerId(rval);
                    } else {
                        // Breaking out without marking the transaction successful rolls back every
                        // row written earlier in this batch, not just this one.
                        success = false;
                        Log.e("DB", "failed to INSERT a row in profile_picture, rval = " + rval);
                        break;
                    }
                } else {
                    int affected_rows = db.update("profile_picture", values,
                            "_id = ?",
                            new String[]{String.valueOf(picture.getOwnerId())});
                    // Exactly one row must change; 0 means the row with this id no longer exists,
                    // and the batch fails.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in profile_picture");
        }

        return success;
    }


    public boolean saveMoment(Moment moment) {
        ArrayList<Moment> list = new ArrayList<Moment>();
        list.add(moment);
        return saveMoments(list);
    }

    /**
     * Same pattern as saveProfilePictures: one transaction for the whole list, all or nothing,
     * with a "moment" table-change event only on success.
     */
    public boolean saveMoments(ArrayList<Moment> moments) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (Moment moment : moments) {
                Long id = moment.getId();
                // Moments without a local id are matched on the pair momentId and momentSiteId,
                // which must identify one row.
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

                // getTimestamp() and getText() must not be null here; the date is stored in
                // seconds and the text as Base64 of its UTF-8 bytes.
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
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(moment.getLatitude(), moment.getLongitude(), 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // retry the reverse lookup up to 10 times while nothing was found
                    int i = 0;
                    // The first lookup plus up to 10 retries gives at most 11 geocoder calls for
                    // one moment, all made while the write transaction is open.
                    while (i < 10 && (addresses == null || addresses.size() == 0)) {
                        try {
                            addresses = geocoder.getFromLocation(moment.getLatitude(), moment.getLongitude(), 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    // When no address is found, "locality" is left out of the values, so an update
                    // keeps whatever locality the row already had.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in moment");
        }

        return success;
    }




    /**
     * Writes the comments of one local moment row; momentId is the local _id, not the remote
     * moment id.
     */
    public boolean saveMomentComments(long momentId, ArrayList<Moment.Comment> comments) {
        boolean success = true;

        // A null list counts as success, opens no transaction and posts no table-change event.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in moment_comment");
        }

        return success;
    }

   

    public boolean saveMomentAttachment(long momentId, Moment.MomentRef momentRef) {
        ArrayList<Moment.MomentRef> tmp = new ArrayList<Moment.MomentRef>();
        tmp.add(momentRef);
        return saveMomentAttachments(momentId, tmp);
    }

    /**
     * Links stored files to one local moment row; every entry needs a non-null reference target.
     */
    public boolean saveMomentAttachments(long momentId, ArrayList<Moment.MomentRef> momentRefs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (Moment.MomentRef momentRef : momentRefs) {

                Long id = momentRef.getReferenceId();
                if (id == null) {
                    // The same stored file attached to the same moment reuses its row instead of
                    // getting a second one.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error inserting or updating a row in moment_attachment");
        }

        return success;
    }
    
    /**
     * A null id returns false with no log and no event; otherwise success means at least one row
     * was deleted.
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
                EventBus.getDefault().e(createTableChangeEvent(tmp));
            } else {
                Log.e("DB", "error deleting a row in profile_picture");
            }
        }
        return success;
    }

    

    /**
     * Removes the membership row matched by the group's local id and the user's id and site id;
     * deleting nothing is reported as failure.
     */
    public boolean removeGroupMember(User user, Group group) {

        boolean success = false;

        SQLiteDatabase db = getWritableDatabase();

        int rval = db.delete("group_member",
                "group_id = ? AND memberId = ? AND memberSiteId = ?",

                new String[]{String.valueOf(group.getId()), String.valueOf(user.getId()),
                        String.valueOf(user.getSiteId())});

        if (rval == 0)
            success = false;
        else {
            Log.d("DB", "Successfully DELETEd a row from group_member");
            success = true;
        }

        if (success) {
            String[] tmp = {"group_member"};
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error deleting a row in group_member");
        }


        return success;
    }


    /**
     * The deletes below are not wrapped in a transaction, so each one is committed on its own.
     */
    public void deleteGroupHistory2(Group group) {

        String[] tmp;
        SQLiteDatabase db = getWritableDatabase();
        int rval;

        // Only the chat of type 1 for this group's id and site id is cleared.
        long chatId = findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1).getId();

        Cursor cursor = db.query("message", new String[]{"_id"},

                "chat_id = ? ",

                new String[]{String.valueOf(chatId)}, null, null, null);

        // The message, flag and chat rows are removed only when the chat has at least one message,
        // and then only if the group was flagged deleted first; otherwise the method returns
        // without touching members or the group row. With no messages, the chat row stays and only
        // members and the group row go.
        if (cursor.moveToNext()) {
            cursor.close();

            if (!isGroupDeleted(chatId)) {
                Log.wtf("DB", "deleteGroupHistory(): should not be called before Group was deleted!!!");
                return;
            }

            // Flags go first because the subquery finds them through their message rows; once the
            // messages of this chat are deleted, it would match nothing and the flags would
            // remain.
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
        EventBus.getDefault().e(createTableChangeEvent(tmp));
    }


    /**
     * A group counts as deleted when any deleted_group row refers to its chat.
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
     * Calling this again for an already flagged chat inserts nothing and still returns true and
     * posts the event. Any exception rolls back and returns false.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error in updateDeletedGroups");
        }
        return success;
    }

    /**
     * Removes attachment files and attachment rows for every stored moment and always returns
     * true.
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
        EventBus.getDefault().e(createTableChangeEvent(tmp));
        return true;
    }

    /**
     * For each attachment, the file on disk is deleted first and then its file store record. A
     * failed file delete is only logged; the record is still removed.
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
     * Moments come back newest first. Each one is paired with its attachments as (remote id,
     * position) taken from the file store.
     */
    public ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> loadMoments() {
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> moments = new ArrayList<>();
        Cursor cursor = db.rawQuery("select _id from moment order by timestamp desc", null);


        ArrayList<Moment.MomentRef> refs = new ArrayList<>();
        while (cursor.moveToNext()) {
            long momentId = cursor.getLong(0);
            Moment moment = getMoment2(momentId);
            ArrayList<Pair<Long, Integer>> ids = loadAttachmentIds(momentId);
            moments.add(new Pair<>(moment, ids));
        }
        cursor.close();
        return moments;
    }

    public ArrayList<Pair<Long, Integer>> loadAttachmentIds(long momentId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select file_store_id from moment_attachment where moment_id = ?",
                new String[]{String.valueOf(momentId)});
        ArrayList<Pair<Long, Integer>> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            StoredFile storedFile = getFileById(cursor.getLong(0));
            // Every file_store_id in moment_attachment must resolve to a stored file; a null
            // result is not handled here.
            ids.add(new Pair<>(storedFile.getRemoteId(), storedFile.getPosition()));
        }
        cursor.close();
        return ids;
    }

    /**
     * Comment and attachment rows go before the moment row. The result depends only on the moment
     * row being deleted, and attachment files on disk are left in place.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error deleting a row in moment");
        }

        return result;
    }
    /**
     * Deletes by local _id; false means no row had that id.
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
            EventBus.getDefault().e(createTableChangeEvent(tmp));
        } else {
            Log.e("DB", "error deleting a row in moment_comment");
        }

        return result;
    }



}
