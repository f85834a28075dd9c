package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.interfaces.classes.IAttachment;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Message2;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Date;

public class ShakeItDatabase extends SQLiteOpenHelper {

	private static ShakeItDatabase instance = null;
	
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
	/**
	 * Same column name as AttachmentFlag_messageId, in a different table.
	 */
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
	
	private final Context context;
	private BaseConfiguration preferences = null;

	public boolean saveChats(ArrayList<Chat> chats) {
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		boolean status = true;
		try {
			for (Chat chat : chats) {
				ContentValues cv = new ContentValues();
				cv.put(Chat_type, chat.getType());

				// This update rewrites type with the value it already has, so it changes nothing.
				// It only tests whether a chat with this type, userId and siteId exists: 0 rows
				// means insert, more than 0 means read back the existing _id.
				int affectedRows = sqdb.update(TABLE_CHAT, // table
						cv, // content values
						Chat_type + " = ? AND " + Chat_userId + " = ? AND " + Chat_siteId + " = ?", // WHERE clause
						new String[] { String.valueOf(chat.getType()), String.valueOf(chat.getUserId()), String.valueOf(chat.getSiteId()) } // WHERE clause parameters
						);
				// userId and siteId go into the values only on the insert path; the update above
				// only ever sets type.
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
					Cursor cursor = sqdb.rawQuery("SELECT " + BaseColumns_ID + " FROM " + TABLE_CHAT + " WHERE " + Chat_type + " = ? AND " + Chat_userId
							+ " = ? AND " + Chat_siteId + " = ?", new String[] { String.valueOf(chat.getType()), String.valueOf(chat.getUserId()), String.valueOf(chat.getSiteId()) });
					if (cursor.moveToNext()) {
						chat.setId(Long.valueOf(cursor.getLong(0)));
					}
					cursor.close();
					Log.d("DB", "successfully UPDATEd a row into " + TABLE_CHAT);
					continue;
				}
				// Reached only when the insert returned -1. The break skips
				// setTransactionSuccessful, so endTransaction rolls back every chat written
				// earlier in this batch.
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

	public void notifyChatsChanged() {
		EventBus.getDefault().post(createTableChangeEvent(TABLE_CHAT));
	}

	/**
	 * Matches on userId, siteId and type and takes the first row. It returns null when there is no
	 * such chat and does not create one.
	 */
	private Long queryChatId(SQLiteDatabase sqdb, ChatRecord chat) {
		Log.d("DB", "Querying database ID for chat: " + chat.toString());
		Long databaseId = null;
		Cursor cursor = sqdb.query(TABLE_CHAT, // db
				new String[] { BaseColumns_ID }, // column
				Chat_userId + " = ? AND " + Chat_siteId + " = ? AND " + Chat_type + " = ?", // selections
				new String[] { String.valueOf(chat.getUserId()), String.valueOf(chat.getSiteId()), String.valueOf(chat.getType()) }, // selection args
				null, // group by
				null, // having
				null); // order by
		if (cursor.moveToNext()) {
			databaseId = Long.valueOf(cursor.getLong(0));
		}
		cursor.close();

		return databaseId;
	}

	public boolean markChatRead(long chatId) {
		SQLiteDatabase sqdb = getWritableDatabase();
				
		Log.d("DB", "setChatRead: setting all messages to read in chat " + chatId);
		ContentValues cv = new ContentValues();
		cv.put(AttachmentFlag_unreadFlag, 0);
		
		// Only flags still set to 1 on messages of this chat are cleared. affectedRows is
		// therefore the number of messages that were really unread, which is the amount taken off
		// the badge. A second call clears 0 rows and takes 0 off.
		int affectedRows = sqdb.update(TABLE_FLAG, // table
										cv, // content values
										AttachmentFlag_unreadFlag + " = ? AND " + AttachmentFlag_messageId + " IN ( SELECT "+BaseColumns_ID+" FROM "+TABLE_MESSAGE+" WHERE "+Message_chatId+" = ? )",
												new String[] { String.valueOf(1), String.valueOf(chatId) });
		// update badge count
		Utils.decrementBadgeCount(this.preferences, affectedRows, this.context, "chatBadgeCount");
		
		// notify that flags table has changed
		EventBus.getDefault().post(createTableChangeEvent(TABLE_FLAG));

		// Always true; the return value does not report whether any row changed.
		return true;
	}
	
	public boolean markAllChatsRead() {
		SQLiteDatabase sqdb = getWritableDatabase();
				
		Log.d("DB", "setAllChatRead: setting all messages to read");
		ContentValues cv = new ContentValues();
		cv.put(AttachmentFlag_unreadFlag, 0);
		
		// Only flags whose message still has a row in the message table are cleared and counted.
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
	
	public int getUnreadHiddenCount() {
		SQLiteDatabase sqdb = getReadableDatabase();
		int result = 0;

		// Counts unread messages across every chat whose hidden column is 1. The result is 0 when
		// nothing matches.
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
	 * The cursor is returned open and the caller must close it. The name comes from the group
	 * name, then the sender's username, then the literal '(null)'. The group join applies only to
	 * chats of type 1, and rows are ordered oldest _id first.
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

	public boolean saveMessages(ArrayList<IMessage> messages, ChatRecord chatRecord, Visit lastVisit) {
		SQLiteDatabase sqdb = getWritableDatabase();
		
		// The chat row id must be known before any message is written, because every message row
		// stores it in chat_id. If no matching chat row exists, nothing is written and false is
		// returned.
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
				
				// The lookup by server ids runs only when there is no row _id and both the message
				// id and the site id differ from the default pair. Otherwise _id stays null and
				// the message is inserted as a new row.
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
				// Stored in whole seconds, not milliseconds: 1500000000123 ms becomes 1500000000.
				cv.put(Message_timestamp, message.getTimestamp().getTime() / 1000);
				// Flag 0 is Base64.DEFAULT, which wraps long output with line breaks. Readers of
				// this column must Base64-decode it.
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
						// lastVisit is changed in place to carry the new row id, so after the loop
						// the caller's Visit points at the last inserted message. The flags row
						// gets its own Visit built from those values.
						lastVisit.setMessageId(rval);
						
						Visit msgFlagVisit = new Visit(Long.valueOf(lastVisit.getMessageId()), lastVisit.getStatus(), lastVisit.getType(), lastVisit.getDate());
						// The flags row is written inside this method's transaction. It is
						// committed or rolled back together with the messages.
						saveMessageFlags(msgFlagVisit);
						
						// When the chat is not hidden, show_hidden_chats is not read.
						boolean isChatHidden = isChatHidden(chatRecord.getId());
						boolean openHiddenChats = isChatHidden && preferences.getBoolean("show_hidden_chats");
						boolean markBadgeCounter = lastVisit.getStatus() == 1
								&& (!isChatHidden 
									|| ( isChatHidden && openHiddenChats ));
						// only count if ...
						// ... is a new visit
						// AND
						// ( ... chat is not hidden
						//   OR
						//   ( ... chat is hidden AND openHiddenChats is true ) )
						if(markBadgeCounter) {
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
					
					// Anything other than exactly one updated row counts as failure. The loop
					// stops and the whole batch is rolled back.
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

		// updateChat and the change event run only after a successful commit. A failed batch
		// leaves the chat untouched and posts nothing.
		if (status) {
			updateChat(chatRecord);
			EventBus.getDefault().post(createTableChangeEvent(TABLE_MESSAGE));
		} else {
			Log.e("DB", "error inserting or updating a row in " + TABLE_MESSAGE);
		}

		return status;
	}
	
	public boolean saveMessage(IMessage message, ChatRecord chat, Visit lastVisit) {
		ArrayList<IMessage> messages = new ArrayList<IMessage>();
		messages.add(message);
		return saveMessages(messages, chat, lastVisit);
	}
	
	/**
	 * The single update runs in its own transaction and is committed only when exactly one row
	 * matched message_id.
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
		boolean status = false;
		try {
			// The attachment row takes the message's row id and the message's content type. A
			// ModelException is printed and the method returns false with nothing written.
			status = upsertAttachment(new Attachment(attachment.getMessage().getId(), attachment.getMessage().getContentType(), toStoredFile(attachment.getFile())));
		} catch (ModelException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * No transaction is used here, so the lookup and the write that follows are separate steps. An
	 * existing row is found by attachment type plus message row id.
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
		// A file store row id already on the file is used as is. Otherwise it is resolved from the
		// file id and file type.
		if (a.getFile().getId() != null) {
			cv.put(Attachment_fileStoreId, a.getFile().getId());
		} else {
			cv.put(Attachment_fileStoreId, getFileStoreId(a.getFile().getFileId(), a.getFile().getFileType()));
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

		// The change event is posted only when the insert or the update succeeded.
		if (status) {
			EventBus.getDefault().post(createTableChangeEvent(TABLE_ATTACHMENT));
		} else {
			Log.e("DB", "error inserting or updating a row in " + TABLE_ATTACHMENT);
		}

		return status;
	}

	public boolean replaceOldShakes(ArrayList<Checkin> matches) {		
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			// Every old row is deleted first, so an empty list leaves the table empty. An
			// exception rolls back the delete as well, so the previous rows stay in place.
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
			// endTransaction in finally still runs before this return.
			return false;
		} finally {
			sqdb.endTransaction();
		}
		
		return true;
	}
	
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

	public boolean replaceIncomingShakes(ArrayList<Message2> requests) {
		
		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			int affected = sqdb.delete(TABLE_INCOMING_SHAKES, null, null);
			Log.d("DB", "DELETEd "+affected+" rows from "+TABLE_INCOMING_SHAKES);
			
			for(Message2 m : requests) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, m.getUserId());
				cv.put(OldShake_siteId, m.getSiteId());
				// The incoming-shakes and look-around rows reuse the old-shake column names plus a
				// message column.
				cv.put("message", m.getMessage());
				cv.put(OldShake_timestamp, m.getTimestamp().getTime() / 1000);
				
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
			// A missing last-viewed value counts as 0. The request badge is then set from
			// countNewRequests, not incremented, and only after a successful commit.
			Long lastViewed = preferences.getLong( "requests_last_viewed" );
			if(lastViewed == null) lastViewed = Long.valueOf(0L);
			Utils.setBadgeCount( this.preferences, this.context, "requestBadgeCount", countNewRequests(lastViewed));
			EventBus.getDefault().post(createTableChangeEvent(TABLE_INCOMING_SHAKES));
		}
		
		return status;
	}
	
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
				// Triple.third is stored in seconds, like the other timestamps.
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
	
	public boolean replaceIncomingShakeKeys(ArrayList<Triple<Long, Integer, Date>> requests) {
		
		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		
		try {
			// This writes the same table as replaceIncomingShakes but sets no message column. Each
			// call replaces whatever the other one stored.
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
	
	public boolean replaceLookAroundRequests(ArrayList<Message2> requests) {

		boolean status = true;
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();

		try {
			int affected = sqdb.delete(TABLE_LOOK_AROUND_REQUESTS, null, null);
			Log.d("DB", "DELETEd " + affected + " rows from " + TABLE_LOOK_AROUND_REQUESTS);

			for (Message2 m : requests) {
				ContentValues cv = new ContentValues();
				cv.put(OldShake_userId, m.getUserId());
				cv.put(OldShake_siteId, m.getSiteId());
				cv.put("message", m.getMessage());
				cv.put(OldShake_timestamp, m.getTimestamp().getTime() / 1000);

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
	
}
