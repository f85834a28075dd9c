package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.util.Log;

import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * SQLite helper for chat messages and the various settings tables. Every save method removes the
 * old rows and inserts new ones.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {
	
	private final Context context;
	private static ShakeItDatabase instance = null;
	private BaseConfiguration preferences;
	
	public boolean deleteChatMessages(int siteId, long userId, int type) {
		boolean state = true;
		SQLiteDatabase db = this.getWritableDatabase();


		// Returns false only when no chat matches user, type and site. Deleting a chat with no
		// messages still returns true.
		Chat chat = findChatByTypeAndUser(userId, type, siteId);
		if(chat != null) {
			// Unread flags are counted before anything is removed, because the returned count is
			// what lowers the chat badge. For example, 3 unread messages lower "chatBadgeCount" by
			// 3.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[] {"message"}));
		} else {
			Log.e("DB", "error deleting rows in message");
		}
		return state;
	}
	
	public ContactSettings getContactSettings(long userId, int siteId, String which_db) {
		ContactSettings contactSettings = new ContactSettings();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		// Both projections share the first seven columns in the same order, so indices 0 to 6
		// below are valid for either table. Only this table adds is_not_global at index 7.
		if(which_db == "contact_setting") {
			cursor = db.query(which_db, new String[]{ "push_messaging", "can_view_sexy", "contact_locked", "birthday_notifications", "can_see_my_location", "always_force_send_read_confirmation", "always_force_send_receipt_confirmation", "is_not_global"}, "userId = ? AND siteId = ?" , new String[]{String.valueOf(userId), String.valueOf(siteId)}, null, null, null);
		} else {
			cursor =  db.query(which_db, new String[]{ "push_messaging", "can_view_sexy", "contact_locked", "birthday_notifications","can_see_my_location", "always_force_send_read_confirmation", "always_force_send_receipt_confirmation"}, "userId = ? AND siteId = ?" , new String[]{String.valueOf(userId), String.valueOf(siteId)}, null, null, null);
		}

		// With no matching row, the defaults of a new ContactSettings are returned.
		if(cursor.moveToNext()) {
			contactSettings.setPushMessaging(cursor.getInt(0) != 0);
			contactSettings.setCanViewSexy(cursor.getInt(1) != 0);
			contactSettings.setContactLocked(cursor.getInt(2) != 0);
			contactSettings.setBirthdayNotifications(cursor.getInt(3) != 0);
			contactSettings.setCanSeeMyLocation(cursor.getInt(4) != 0);
			contactSettings.setAlwaysForceSendReadConfirmation(cursor.getInt(5) != 0);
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
	 * Replaces the one row for userId and siteId in the given table. Delete and insert share a
	 * transaction, so readers never see the row missing. On an exception nothing changes and false
	 * is returned.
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
			contactSettingValues.put("always_force_send_read_confirmation", contactSettings.isAlwaysForceSendReadConfirmation() ? 1 : 0);
			contactSettingValues.put("always_force_send_receipt_confirmation", contactSettings.isAlwaysForceSendReceiptConfirmation() ? 1 : 0);
			
			// Saving to contact_setting always sets is_not_global to 1, whatever the passed object
			// holds.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[] {which_db}));
		} else {
			Log.e("DB", "error in updateContactSettings");
		}
		return state;
	}
	
	public NotificationSettings getNotificationSettings() {
		NotificationSettings notificationSettings = new NotificationSettings();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.query("notification_setting", new String[]{ "type", "sound_name", "sound_volume", "start_time", "end_time", "limit_by_time" }, null, null, null, null, null);
		// Only the first row is read. The save method deletes every row before inserting, so the
		// table holds at most one.
		if(cursor.moveToNext()) {
			notificationSettings.setType(cursor.getInt(0));
			notificationSettings.setSoundName(cursor.isNull(1) ? null : cursor.getString(1));
			// A null volume stays null here, while the contact and group readers turn a null
			// volume into 100.
			notificationSettings.setSoundVolume(cursor.isNull(2) ? null : cursor.getInt(2));
			notificationSettings.setStartTime(cursor.isNull(3) ? null : cursor.getInt(3));
			notificationSettings.setEndTime(cursor.isNull(4) ? null : cursor.getInt(4));
			notificationSettings.setLimitByTime(cursor.getInt(5) != 0);
		}
		cursor.close();
		return notificationSettings;
	}
	
	/**
	 * Replaces the whole table with one row. The change event is only built after the transaction
	 * has ended without an exception.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[] {"notification_setting"}));
		} else {
			Log.e("DB", "error in updateNotificationSettings");
		}
		return state;
	}
		
	/**
	 * May return an empty list. A null volume becomes 100, and null notification ids become 0.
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
	 * Replaces every row for this user and site with the given list. An empty list just clears
	 * them.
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
				// Null start and end times are stored as NULL and read back as null.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[] {"contact_notification_setting"}));
		} else {
			Log.e("DB", "error in updateContactNotificationSettings");
		}
		return state;
	}
	
	/**
	 * Returns null when the chat has no row; callers must handle that instead of expecting a
	 * default object.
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
				notificationSettings.setNotificationEnabled(false);
			} else {
				if(cursor.getInt(9) == 0) {
					notificationSettings.setNotificationEnabled(false);
				} else {
					notificationSettings.setNotificationEnabled(true);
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
	 * Wraps the single setting in a list so it goes through the same delete-then-insert path and
	 * the same single transaction as the batch save.
	 */
	public boolean saveGroupNotificationSetting(ContactNotificationSettings notificationSettings,long chatId, int chatSiteId) {
		ArrayList<ContactNotificationSettings> list = new ArrayList<ContactNotificationSettings>();
		list.add(notificationSettings);
		return this.saveGroupNotificationSettings(list, chatId, chatSiteId);
	}
	
	/**
	 * All rows are written in one transaction. An exception rolls back every delete and insert of
	 * the batch and the method returns false.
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
				
				// The stored sound is always the device's default notification sound, and
				// start_time and end_time are always 0, whatever the passed setting holds.
				groupNotificationSettingValues.put("sound_name", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
				
				groupNotificationSettingValues.put("sound_volume", notificationSetting.getSoundVolume());
				groupNotificationSettingValues.put("start_time", 0);
				groupNotificationSettingValues.put("end_time", 0);
				// Read back in getGroupNotificationSettings, where a null value counts as disabled
				// and any non-zero value as enabled.
				groupNotificationSettingValues.put("notification_enabled", notificationSetting.isNotificationEnabled());
				
				// A failed insert returns -1 without throwing, so it is only logged and the other
				// rows of the batch still commit.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[]{"group_notification_setting"}));
		} else {
			Log.e("DB", "error in updateGroupNotificationSettings");
		}
		return state;
	}
	
	
	/**
	 * Only the first row is used, since the save method keeps at most one. A null hide_friends
	 * reads as false.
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
	 * Delete and insert share one transaction, so a failed insert leaves the previous settings in
	 * place.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[]{"look_around_setting"}));
		} else {
			Log.e("DB", "error in updateLookAroundSettings");
		}
		return state;
	}
	
	/**
	 * With no stored row, a new ShakeSettings with its defaults is returned.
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
	 * Keeps at most one row by clearing the table before the insert, both inside one transaction.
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
			EventBus.getDefault().e(this.createTableChangeEvent(new String[]{"shake_setting"}));
		} else {
			Log.e("DB", "error in updateShakeSettings");
		}
		return state;
	}
	
	/**
	 * These options live in the preferences, not in SQLite. Defaults are push messaging, birthday
	 * notifications, location sharing and forced send confirmation on, and the rest off.
	 */
	public DisplayOptions getChatSettings() {
		Log.e("Debug", "DB getChatSettings");
		DisplayOptions displayOptions = new DisplayOptions();
		
		displayOptions.setBackground(this.preferences.getString("chat_bg"));
		displayOptions.setPushMessaging(this.preferences.getBoolean("chat_activate_push_messaging", true));
		Log.d("sexy", String.valueOf(this.preferences.getBoolean("chat_can_view_sexy_pictures", false)));
		displayOptions.setCanViewSexyPictures(this.preferences.getBoolean("chat_can_view_sexy_pictures", false));
		displayOptions.setContactLocked(this.preferences.getBoolean("chat_contact_locked", false));
		displayOptions.setBirthdayNotifications(this.preferences.getBoolean("chat_activate_birthday_notifications", true));
		displayOptions.setCanSeeMyLocation(this.preferences.getBoolean("chat_can_see_my_location",true));
		displayOptions.setAlwaysForceSendReadConfirmation(this.preferences.getBoolean("chat_always_force_send_read_confirmation", false));
		displayOptions.setAlwaysForceSendConfirmation(this.preferences.getBoolean("chat_always_force_send_confirmation", true));
		
		return displayOptions;
	}
	
	/**
	 * The keys must match those read in getChatSettings. A changed key would silently fall back to
	 * its default on the next read. Always returns true.
	 */
	public boolean saveChatSettings(DisplayOptions displayOptions) {
			this.preferences.put("chat_bg", displayOptions.getBackground());
			this.preferences.put("chat_activate_push_messaging", Boolean.valueOf(displayOptions.isPushMessaging()));
			this.preferences.put("chat_can_view_sexy_pictures", Boolean.valueOf(displayOptions.isCanViewSexyPictures()));
			this.preferences.put("chat_contact_locked", Boolean.valueOf(displayOptions.isContactLocked()));
			this.preferences.put("chat_activate_birthday_notifications", Boolean.valueOf(displayOptions.isBirthdayNotifications()));
			this.preferences.put("chat_can_see_my_location", Boolean.valueOf(displayOptions.isCanSeeMyLocation()));
			this.preferences.put("chat_always_force_send_read_confirmation", Boolean.valueOf(displayOptions.isAlwaysForceSendReadConfirmation()));
			this.preferences.put("chat_always_force_send_confirmation", Boolean.valueOf(displayOptions.isAlwaysForceSendConfirmation()));
			
			return true;
	}

}
