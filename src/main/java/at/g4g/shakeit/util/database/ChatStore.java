/*
 * Reads, inserts and deletes rows of the "chat" table and turns them into ChatRecord objects via
 * the session manager. Lookups build a SelectionSpec (table, selection, args) and hand it to
 * getChat, which runs it through the writable DatabaseAccessor and maps the first row with
 * readChat. Inserts first look for an existing row with the same userId, siteId and type and reuse
 * its id, so at most one row per combination is added through this class. Deletes go either by _id
 * or by that same triple and raise NotInDatabaseException when nothing matched.
 */
package at.g4g.shakeit.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.interfaces.classes.ContentRow;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.classes.DeleteSpec;
import at.g4g.shakeit.interfaces.services.DatabaseHelper;
import at.g4g.shakeit.interfaces.services.InteractionDao;
import at.g4g.shakeit.interfaces.services.SessionManager;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.ArrayList;

public class ChatStore implements InteractionDao {

    public ChatStore() {
    }

    @Override
    public ArrayList<ChatRecord> getInteractions(Context context) {
        // Rows come back ordered by _id ascending (set in chatQuery), so the list is in
        // insertion-id order; the cursor is closed after mapping.
        DatabaseAccessor db = ServiceLocator.databaseHelper().getWritableDatabase();
        SelectionSpec spec = chatQuery();
        Cursor cursor = db.query(context, spec);

        ArrayList<ChatRecord> contents = readChats(cursor);
        cursor.close();
        return contents;
    }

    @Override
    public Integer deleteInteraction(Context context, ChatRecord recordToDelete) throws NotInDatabaseException {

        // Chooses the delete key: a record with a real id (not null, not 0) is deleted by _id;
        // otherwise the userId, siteId and type triple is used, e.g. a record with id 0, user 7,
        // site 2, type 1 deletes "userId = 7 and siteId = 2 and type = 1". The result is the value
        // returned by deleteChat.
        Integer page = -1;

        if (recordToDelete.getId() != null && recordToDelete.getId() != 0) {
            page = deleteChatById(context, recordToDelete.getId());

        } else {
            page = deleteChatByUserSiteType(context, recordToDelete.getChatUserId(), recordToDelete.getChatSiteId(), recordToDelete.getType());
        }

        return page;
    }

    public Integer deleteChatById(Context context, Long id) throws NotInDatabaseException {
        Integer page = -1;

        DatabaseHelper db = ServiceLocator.databaseHelper();
        // Only the table, where clause and args are packaged here; deleteChat performs the actual
        // delete.
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        DeleteSpec spec = db.delete("chat", selection, selectionArgs);
        page = deleteChat(context, spec);

        return page;
    }

    public Integer deleteChatByUserSiteType(Context context, Long userId, Integer siteId, int type) throws NotInDatabaseException {

        Integer page = -1;

        DatabaseHelper db = ServiceLocator.databaseHelper();
        // Arguments are bound in the same order as the three placeholders: userId, siteId, type.
        String selection = "userId = ? and siteId = ? and type = ?";
        String[] selectionArgs = {String.valueOf(userId), String.valueOf(siteId), String.valueOf(type)};
        DeleteSpec spec = db.delete("chat", selection, selectionArgs);
        page = deleteChat(context, spec);

        return page;
    }

    public Integer deleteChat(Context context, DeleteSpec spec) throws NotInDatabaseException {

        Integer page = -1;

        page = ServiceLocator.databaseHelper().getWritableDatabase().delete(context, spec.getTable(), spec.getWhereClause(), spec.getWhereArgs());

        // The spec is the delete statement built by DatabaseHelper.delete. No deleted row means no
        // row matched; that is turned into NotInDatabaseException, so this method never returns 0.
        if (page == 0) {
            throw new NotInDatabaseException();
        }

        return page;
    }

    /**
     * Base query for getInteractions; the _id ordering fixes the order of the returned list.
     */
    private SelectionSpec chatQuery() {
        DatabaseHelper db = ServiceLocator.databaseHelper();
        SelectionSpec spec = db.rawQuery("chat");
        spec.setOrderBy("_id ASC");
        return spec;
    }

    /**
     * Maps every row into a ChatRecord by column position: 0 is _id, 1 is type, 2 is userId, 3 is
     * siteId, so the query must return the columns in that order. An empty cursor yields an empty
     * list, and a row the session manager rejects with ModelException is skipped, so the list can
     * be shorter than the row count. The caller closes the cursor.
     */
    private ArrayList<ChatRecord> readChats(Cursor cursor) {
        ArrayList<ChatRecord> entries = new ArrayList<ChatRecord>();
        SessionManager sessions = ServiceLocator.sessionManager();
        while (cursor.moveToNext()) {
            Long id = cursor.getLong(0);
            Integer type = cursor.getInt(1);
            Long userId = cursor.getLong(2);
            Integer siteId = cursor.getInt(3);

            try {
                ChatRecord session = sessions.createSession(id, type, userId, siteId);
                entries.add(session);
            } catch (ModelException e) {
                e.printStackTrace();
            }
        }
        return entries;
    }

    /* SELECT */
    public ChatRecord getChatById(Context context, Long _id) throws NotInDatabaseException {
        // Looks up one chat by primary key; getChat adds ordering and a limit of 1.
        SelectionSpec spec = ServiceLocator.databaseHelper().newSelection();
        spec.setTable("chat");
        spec.setSelection("_id = ?");
        spec.addArg(String.valueOf(_id));
        return getChat(context, spec);
    }

    public ChatRecord getChatByIds(Context context, Long userId, Integer siteId, int type) throws NotInDatabaseException {

        // Wraps the two ids in an IIdPair so the lookup can share getChatByUserSiteType.
        IIdPair pair = ServiceLocator.idPairFactory().createIdPair(userId, siteId);
        return getChatByUserSiteType(context, pair, type);
    }

    public ChatRecord getChatByUserSiteType(Context context, IIdPair idPair, int type) throws NotInDatabaseException {
        SelectionSpec spec = ServiceLocator.databaseHelper().newSelection();
        spec.setTable("chat");
        spec.setSelection("userId = ? and siteId = ? and type = ?");
        spec.addArg(String.valueOf(idPair.getId()));
        spec.addArg(String.valueOf(idPair.getSiteId()));
        spec.addArg(String.valueOf(type));
        return getChat(context, spec);
    }

    public ChatRecord getChat(Context context, SelectionSpec spec) throws NotInDatabaseException {
        DatabaseAccessor  db = ServiceLocator.databaseHelper().getWritableDatabase();
        // With ordering by _id and a limit of 1, a selection that matches several rows returns the
        // one with the lowest _id.
        spec.setOrderBy("_id ASC");
        spec.setLimit("1");
        Cursor cursor = db.query(context, spec);
        // The finally closes the cursor even when readChat throws NotInDatabaseException.
        try {
            return readChat(cursor);
        } finally {
            cursor.close();
        }
    }

    /* INSERT */
    @Override
    public long insertInteraction(Context context, Long userId, Integer siteId, int type) throws InsertException {

        IIdPair pair = ServiceLocator.idPairFactory().createIdPair(userId, siteId);
        return insertChatValues(context, pair, type);

    }

    public long insertChatValues(Context context, IIdPair pair, int type) throws InsertException {

        DatabaseHelper helper = ServiceLocator.databaseHelper();
        DatabaseAccessor db = helper.getWritableDatabase();
        ContentValues insertionValues = new ContentValues();
        insertionValues.put("userId", pair.getId());
        insertionValues.put("siteId", pair.getSiteId());
        insertionValues.put("type", type);
        // The returned ContentRow is what saveChat hands to the accessor's insert; the row is
        // written there, only if no matching chat exists yet.
        ContentRow contentValues = helper.insert("chat", insertionValues);
        return saveChat(context, contentValues);
    }

    public long saveChat(Context context, ContentRow values) throws InsertException {
        long chatId = -1;
        DatabaseAccessor db = ServiceLocator.databaseHelper().getWritableDatabase();

        // Returns the id of the new row, or the id of an existing row with the same userId, siteId
        // and type. If the existence check succeeds but the second lookup fails, the exception is
        // only printed and -1 is returned.
        if(!chatExists(context, values)) {
            chatId = db.insert(context, values);
        } else {
            try {
                ChatRecord chat = findChatFor(context, values);
                chatId = chat.getId();
            } catch (NotInDatabaseException e) {
                e.printStackTrace();
            }
        }

        return chatId;
    }

    @Override
    public ChatRecord createInteraction(Context context, Long userId, Integer siteId, int type) throws InsertException {

        IIdPair pair = ServiceLocator.idPairFactory().createIdPair(userId, siteId);
        return insertChatAndGet(context, pair, type);
    }

    /**
     * Same row building as insertChatValues, but the saved chat is read back and returned as a
     * record.
     */
    public ChatRecord insertChatAndGet(Context context, IIdPair pair, int type) throws InsertException {
        DatabaseHelper helper = ServiceLocator.databaseHelper();
        DatabaseAccessor db = helper.getWritableDatabase();


        ContentValues insertionValues = new ContentValues();
        insertionValues.put("userId", pair.getId());
        insertionValues.put("siteId", pair.getSiteId());
        insertionValues.put("type", type);
        ContentRow contentValues = helper.insert("chat", insertionValues);
        return saveChatAndGet(context, contentValues);
    }

    public ChatRecord saveChatAndGet(Context context, ContentRow values) throws InsertException {
        ChatRecord chat = null;
        // The id from saveChat is looked up again by _id; when that lookup fails (for example with
        // -1) the method returns null instead of throwing.
        long id = saveChat(context, values);
        try {
            chat = getChatById(context, id);
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }

        return chat;
    }

    private Boolean chatExists(Context context, ContentRow values) {
        // Existence is judged only by the userId, siteId and type values in the row, not by any
        // other column.
        return chatExistsFor(context, values.getValues());
    }
    private Boolean chatExistsFor (Context context, ContentValues values) {
        Boolean result = false;
        try {
            ChatRecord record = findChatByValues(context, values);
            // A missing row raises NotInDatabaseException, which is caught below and leaves the
            // result false; a found record with a null id also counts as absent.
            if (record.getId() != null) {
                result = true;
            }
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }

        return result;
    }

    private ChatRecord findChatFor(Context context, ContentRow values) throws NotInDatabaseException {
        ContentValues checkValues = values.getValues();
        return findChatByValues(context, checkValues);
    }

    private ChatRecord findChatByValues(Context context, ContentValues values) throws NotInDatabaseException {
        // The values must hold userId, siteId and type; type is read with getAsInteger and unboxed
        // to int for getChatByIds.
        return  getChatByIds(context, values.getAsLong("userId"), values.getAsInteger("siteId"), values.getAsInteger("type"));
    }

    private ChatRecord readChat(Cursor cursor) throws NotInDatabaseException {
        ChatRecord chat = null;
        SessionManager sessions = ServiceLocator.sessionManager();
        // Only the first row is read. No row, or a row the session manager rejects, both end in
        // NotInDatabaseException, so callers never get a null record from this method.
        if (cursor.moveToNext()) {
            Long id = cursor.getLong(0);
            Integer type = cursor.getInt(1);
            Long userId = cursor.getLong(2);
            Integer siteId = cursor.getInt(3);

            try {
                chat = sessions.createSession(id, type, userId, siteId);
            } catch (ModelException e) {
                e.printStackTrace();
                throw new NotInDatabaseException();
            }
        } else {
            throw new NotInDatabaseException();
        }
        return chat;
    }
}
