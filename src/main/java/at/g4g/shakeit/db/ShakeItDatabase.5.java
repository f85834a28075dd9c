package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.model.Picture;

import de.greenrobot.event.EventBus;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the app's local SQLite tables. Many write methods post a StringArrayHolder on
 * the default EventBus naming the tables they changed.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {

    private static ShakeItDatabase instance = null;
    private final Context context;

    public Moment getMoment2(long momentId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("moment",
                new String[] {"momentId", "momentSiteId", "userId", "siteId", "content", "timestamp", "likes", "authorId", "authorSiteId", "canComment", "liked", "public"},
                "_id = ?", new String[] { String.valueOf(momentId)},
                null, null, null);

        Moment result = null;
        if (cursor.moveToNext()) {

            result = new Moment();

            result.c(Long.valueOf(momentId));
            result.a((long) cursor.getInt(0));
            result.a(cursor.getInt(1));
            // Nullable columns map to null rather than 0.
            result.a(cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2)));
            result.b(cursor.isNull(3) ? null : Integer.valueOf(cursor.getInt(3)));
            // Content is stored Base64 encoded and decoded here as UTF-8 text.
            result.a(new String(Base64.decode(cursor.getString(4), Base64.DEFAULT), Charset.forName("UTF-8")));
            // Timestamps are stored in seconds. 1,500,000,000 becomes 1,500,000,000,000 ms for
            // Date.
            result.a(new Date(cursor.getLong(5) * 1000));
            result.b(cursor.getInt(6));
            result.b(Long.valueOf(cursor.getLong(7)));
            result.a(Integer.valueOf(cursor.getInt(8)));
            // Flags are stored as integers, and any nonzero value is true.
            result.a(cursor.getInt(9) != 0);
            result.b(cursor.getInt(10) != 0);
            result.c(cursor.getInt(11) != 0);

        }

        cursor.close();

        return result;
    }


    public Picture getProfilePicture(long pictureId) {
        SQLiteDatabase db = getReadableDatabase();
        Picture result = null;
        Cursor cursor = db.query("profile_picture",
                new String[]{"userId", "siteId", "type", "title", "description", "tags", "is_preview", "timestamp", "file_store_id", "liked", "like_count"},
                "_id = ?", new String[]{String.valueOf(pictureId)},
                null, null, null);

        if (cursor.moveToNext()) {

            Picture temp = new Picture();
            temp.a(Long.valueOf(cursor.getLong(0)));
            temp.a(Integer.valueOf(cursor.getInt(1)));
            temp.a(cursor.getInt(2));
            temp.a(cursor.getString(3));
            temp.b(cursor.getString(4));
            temp.c(cursor.getString(5));
            temp.a(Boolean.valueOf(cursor.getInt(6) != 0));
            temp.c(Long.valueOf(cursor.getLong(7)));
            temp.b(Long.valueOf(pictureId));

            StoredFile file = getFileById(cursor.getLong(8));
            // Unlike is_preview, liked is true only when the stored value is exactly 1.
            temp.a(cursor.getInt(9) == 1);
            temp.b(cursor.getInt(10));

            // pictures whose file is missing are not returned
            if (file != null) {
                temp.a(file);
                result = temp;
            }
        }

        cursor.close();

        return result;
    }

    /**
     * Ids come newest first by timestamp. The list is empty when nothing matches.
     */
    public ArrayList<Long> getPictureIds(long type, long userId, int siteId) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Long> ids = new ArrayList<>();
        String sql = "select _id from profile_picture where type = ? and userId = ? and siteId = ? order by timestamp desc";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(userId), String.valueOf(siteId)});

        int i = 0;

        while (cursor.moveToNext()) {
            Long id = cursor.getLong(0);

            // Adding at index i, which always equals the current size, appends.
            ids.add(i, id);
            i++;
        }

        cursor.close();

        return ids;
    }

    public boolean deleteChat(long userId, int siteId, int type) {
        SQLiteDatabase db = getWritableDatabase();

        int rows = db.delete("chat", "userId = ? and siteId = ? and type = ?", new String[]{String.valueOf(userId), String.valueOf(siteId), String.valueOf(type)});

        // True when at least one row was deleted, false when nothing matched.
        return rows != 0;
    }

    public Cursor getChatMessages2(long chatid, Integer maxCount) {

        SQLiteDatabase db = getReadableDatabase();

        // The inner query takes the newest rows (DESC, plus LIMIT when given) and the outer query
        // turns them back to oldest first. With 100 messages and maxCount 20, the caller gets
        // messages 81 to 100 in ascending order. The _id tie-break keeps rows with equal
        // timestamps in a stable order.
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

        // The LIMIT placeholder and the extra bind argument below must be added under the same
        // condition, or the placeholder count will not match the args array.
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

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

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
        // The cursor is returned already on its first row, or past the end if there is none. A
        // caller that starts with moveToNext skips the first row. The caller must close it.
        cursor.moveToFirst();
        return cursor;
    }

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
                // A row the model rejects returns null, the same as no row.
                result = new Message(Long.valueOf(cursor.getLong(6)), Integer.valueOf(cursor.getInt(7)),
                        Long.valueOf(cursor.getLong(2)), Integer.valueOf(cursor.getInt(3)),
                        Integer.valueOf(cursor.getInt(1)), Base64.decode(cursor.getString(5), Base64.DEFAULT),
                        new Date(cursor.getLong(4) * 1000), Boolean.valueOf(false));
                // The local row _id is kept separately from the server messageId and
                // messageSiteId.
                result.a(Long.valueOf(id));
            } catch (ModelException e) {
                e.printStackTrace();
                return null;
            }
        }
        cursor.close();

        return result;
    }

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
                // Looked up by server ids; the local _id is set from the row.
                result = new Message(Long.valueOf(id), Integer.valueOf(siteId),
                        Long.valueOf(cursor.getLong(2)), Integer.valueOf(cursor.getInt(3)), Integer.valueOf(cursor.getInt(1)),
                        Base64.decode(cursor.getString(5), Base64.DEFAULT),
                        new Date(cursor.getLong(4) * 1000), Boolean.valueOf(false));
                result.a(Long.valueOf(cursor.getLong(0)));
            } catch (ModelException e) {
                e.printStackTrace();
                return null;
            }
        }
        cursor.close();

        return result;
    }


    public Cursor getMessageReaders(long messageId, long chatId) {
        SQLiteDatabase db = getReadableDatabase();


        // DISTINCT removes only identical rows. The same user with two read timestamps appears
        // twice. The caller closes the cursor.
        String query = "SELECT DISTINCT u._id,u.username,u.avatarFilename,uh.timestamp, u.userId, u.siteId FROM user u INNER JOIN user_has_read_message_in_group_chat uh ON u._id = uh.user_id WHERE message_id = ? AND chat_id = ?";

        return db.rawQuery(query, new String[]{String.valueOf(messageId), String.valueOf(chatId)});

    }


    public ArrayList<Long> markGroupMessagesRead(long userId, long chatId, long timeStamp, long senderId, int senderSiteId) {
        ArrayList<Long> messagesRead = new ArrayList<Long>();

        SQLiteDatabase db = getWritableDatabase();

        // Selects messages in the chat that were not posted by the given sender and that userId
        // has not read. A message with no read rows matches through the null check, and one read
        // only by others matches through the zero count. DISTINCT folds the extra rows the join
        // gives when several users have read a message.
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



        // Inserts run one by one while the cursor is open, with no transaction. The returned ids
        // are the rows inserted, and the list is empty if nothing was unread.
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

    public boolean addReadReceipt(long userId, long chatId, long timeStamp, long senderId, int senderSiteId, long messageId) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestamp", timeStamp);
        values.put("user_id", userId);
        values.put("message_id", messageId);
        values.put("chat_id", chatId);

        // The insert result is not checked, so this always returns true.
        db.insert("user_has_read_message_in_group_chat", null, values);

        return true;
    }

    public boolean markReadIfAllReceived(long userId, long chatId, int siteId, ArrayList<Long> messagesRead, long chatId2) {


        SQLiteDatabase db = getWritableDatabase();


        String sql = "select count(_id) from group_member where group_id = ?";

        Cursor results = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        results.moveToNext();

        // A COUNT query always returns one row, so moveToNext cannot fail here. If the group has
        // no members, receipts is -1 and never equals a count, so nothing is marked.
        long receipts = results.getLong(0) - 1; //self does not need to read a post
        results.close();

        for (long myMesages: messagesRead) {
            sql = "SELECT COUNT(uh._id) FROM user_has_read_message_in_group_chat uh INNER JOIN message_flags mf ON mf.message_id = uh.message_id WHERE mf.sendStatus != ? AND uh.chat_id = ?  AND uh.message_id = ?";

            // Messages already at status 3 are excluded, so their count is 0. They are only
            // updated again when receipts is 0.
            Cursor allreads = db.rawQuery(sql, new String[]{String.valueOf(3), String.valueOf(userId), String.valueOf(myMesages)});
            // 3==all members read the certain message
            if (allreads.moveToNext()) {
                if (receipts == allreads.getLong(0)) {
                    ContentValues flagValues = new ContentValues();
                    flagValues.put("sendStatus", Integer.valueOf(3));
                    db.update("message_flags", flagValues, "message_id = ?", new String[]{String.valueOf(myMesages)});

                    // An event is posted for every message that reaches status 3, not once per
                    // call.
                    EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_flags"}));
                }
            }
            allreads.close();
        }
        return true;
    }

    public boolean markReadIfAllReceivedById(long userId, long chatId, int siteId, Long messagesRead, long chatId2) {


        SQLiteDatabase db = getWritableDatabase();


        String sql = "select count(_id) from group_member where group_id = ?";

        Cursor results = db.rawQuery(sql, new String[]{String.valueOf(userId)});
        results.moveToNext();

        // Same rule as above: with no members receipts is -1 and no message is marked.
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

                EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_flags"}));
            }
        }
        allreads.close();
        return true;
    }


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
            visit.a(Long.valueOf(cursor.getLong(0)));
        }

        cursor.close();

        return visit;
    }

    public ArrayList<Long> getPendingMessageIds() {
        ArrayList<Long> result = new ArrayList<Long>();

        SQLiteDatabase db = getReadableDatabase();

        // No ORDER BY, so the order of the ids is not defined.
        Cursor c = db.query("message_flags", new String[]{"message_id"}, "sendStatus = ?", new String[] {String.valueOf(2)}, null, null, null);

        while (c.moveToNext()) {
            result.add(c.getLong(0));
        }

        c.close();

        return result;
    }


    public int getLastUnreadTimestamp(long chatId) {

        SQLiteDatabase db = getReadableDatabase();
        // -1 is returned when no row matches or any exception occurs.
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

    public ArrayList<Long> getOutgoingMessageIds(long keyId, int siteId, long chatid, int status) {
        ArrayList<Long> result = new ArrayList<Long>();

        SQLiteDatabase db = getReadableDatabase();

        // Both joins are inner, so messages without flags or without a chat row are left out.
        String sql = "SELECT mf.message_id from message_flags mf INNER JOIN message m ON m._id = mf.message_id INNER JOIN chat c ON m.chat_id = c._id  WHERE m.senderId = ? AND m.senderSiteId = ? AND sendStatus == ? AND m.chat_id = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(keyId), String.valueOf(siteId), String.valueOf(status), String.valueOf(chatid)});

        while (c.moveToNext()) {
            result.add(c.getLong(0));
        }

        c.close();

        return result;
    }


    public boolean markMessagesRead(ArrayList<Long> ids, long chatId) {
        SQLiteDatabase db = getWritableDatabase();

        for (long messageId: ids) {
            ContentValues values = new ContentValues();
            values.put("sendStatus", Integer.valueOf(3));
            db.update("message_flags", values, "message_id = ?", new String[]{String.valueOf(messageId)});
            setMessageReadDate(messageId, chatId);
         }

        // Posted once after all updates, even when ids is empty.
        EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_flags"}));

        return true;
    }



    public boolean markMessageFailed(long id) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("sendStatus", Integer.valueOf(4));
        String whereClause = "message_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        int rowsAffected = db.update("message_flags", values, whereClause, whereArgs);
        // Zero matched rows means failure: no event is posted and an error is logged.
        if (rowsAffected > 0) {
            result = true;
        }
        if (result) {
            EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_flags"}));
        }
        else {
            Log.e("DB", "error inserting or updating a row in message_flags");
        }
        return result;
    }


    public boolean markMessageRead(Long id, long chatId) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("sendStatus", Integer.valueOf(3));
        String whereClause = "message_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        // The row count is ignored, so this returns true even when no flags row exists.
        db.update("message_flags", values, whereClause, whereArgs);

        setMessageReadDate(id.longValue(), chatId);

        result = true;
        EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_flags"}));
        return result;
    }


    public boolean saveMessageFlags(Visit messageFlags) {
        SQLiteDatabase db = getWritableDatabase();

        boolean result = false;
        // The lookup and the write share one transaction. A Visit without an id is first matched
        // by message_id, so a second save for the same message updates the existing row instead of
        // adding another.
        db.beginTransaction();
        try {
            Long id = messageFlags.a();

            if (id == null) {
                Cursor c = db.query("message_flags", new String[]{"_id"}, "message_id = ?", new String[]{String.valueOf(messageFlags.d())}, null, null, null);
                if (c.moveToNext()) {
                    id = c.getLong(0);
                    messageFlags.a(id);
                }
                c.close();
            }

            ContentValues values = new ContentValues();
            values.put("message_id", messageFlags.d());
            values.put("unread_flag", messageFlags.b());
            values.put("sendStatus", messageFlags.c());
            values.put("readConfirmationStatus", messageFlags.e());
            if (id == null) {
                // INSERT
                Long rowId = db.insert("message_flags", null, values);
                if (rowId != -1) {
                    result = true;
                    Log.d("DB", "successfully INSERTed a row in message_flags, got id: " + rowId);
                    // The new row id is stored back on the Visit, so the next save takes the
                    // UPDATE path.
                    messageFlags.a(rowId);
                }
                else {
                    Log.e("DB", "failed to INSERT a row in message_flags, rval = " + rowId);
                }
            }
            else {
                // UPDATE
                int rowsAffected = db.update("message_flags", values, "_id = ?", new String[] {String.valueOf(messageFlags.a())});
                // Only exactly one changed row counts as success. Anything else leaves the
                // transaction uncommitted.
                if (rowsAffected == 1) {
                    result = true;
                    Log.d("DB", "successfully UPDATEd row with _id " + messageFlags.a() + " into message_flags");
                }
                else {
                    Log.e("DB", "failed to UPDATE a row in message_flags, message _id = " + messageFlags.a() + ", affected rows = " + rowsAffected);
                }
            }

            if (result) {
                db.setTransactionSuccessful();
            }
        }
        finally {
            db.endTransaction();
        }
        // The event is posted only after endTransaction, so listeners see committed data.
        if (result) {
            EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_flags"}));
        }
        else {
            Log.e("DB", "error inserting or updating a row in message_flags");
        }
        return result;
    }


    /**
     * Only the first attachment row is used. Null is returned when there is none, when its file is
     * missing, or when the model rejects it.
     */
    public Attachment getAttachment(IMessage message) {

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT ma._id, ma.type, ma.file_store_id FROM message_attachment ma WHERE ma.message_id = ?";

        Attachment result = null;
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(message.f())});

        if (cursor.moveToNext()) {
            StoredFile file = null;
            try {
                file = getFileById(cursor.getLong(2));
                if (file != null) {
                    result = new Attachment(message.f(),
                            cursor.getInt(1), file);
                    result.a(cursor.getLong(0));
                }

            } catch (ModelException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        return result;

    }

    public boolean deleteAttachment(Attachment attachment) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the link row is deleted; the file_store row is left as is. The row count is not
        // checked.
        db.delete("message_attachment", "_id = ?", new String[] {String.valueOf(attachment.a())});
        EventBus.getDefault().e(createTableChangeEvent(new String[]{"message_attachment"}));
        return true;
    }

    /**
     * The event carries the names of the tables that changed.
     */
    private StringArrayHolder createTableChangeEvent(String[] args) {
        return new StringArrayHolder(args);
    }


}
