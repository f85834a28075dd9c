/*
 * Turns a broadcast of notification extras into a shown notification. The operation extra decides
 * which extras the MainActivity intent gets and builds its PendingIntent, and the shake case also
 * records the sender in AppConfiguration. The chat id and chat type then pick which Utils helper
 * shows the notification and which ids it is keyed by.
 */
package at.g4g.shakeit.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import at.g4g.shakeit.MainActivity;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

public class ShowNotificationBroadcastReceiver extends BroadcastReceiver {

  private NotificationManager notificationManager;

  @Override
  public void onReceive(Context context, Intent intent) {
    AppConfiguration appConfiguration = new AppConfiguration(context.getApplicationContext());
    notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    String text = intent.getStringExtra("text");
    String tickerText = intent.getStringExtra("ticker");
    String contentTitle = intent.getStringExtra("title");
    // operation is required: if it is missing, the equals calls below throw.
    String operation = intent.getStringExtra("operation");
    // Missing ids default to -1, and chatId -1 selects the path that uses no chat id below.
    long chatId = intent.getLongExtra("chatId", -1);
    long senderId = intent.getLongExtra("userId", -1);
    int senderSiteId = intent.getIntExtra("userSiteId", -1);
    // chatType defaults to 0; only 1 switches the notification to the group's ids.
    int chatType = intent.getIntExtra("chatType", 0);
    long groupId = intent.getLongExtra("groupId", -1);
    int groupSiteId = intent.getIntExtra("groupSiteId", -1);
    String largeIcon = intent.getStringExtra("largeIconFilename");
    Intent mainActivityIntent = new Intent(context, MainActivity.class);

    PendingIntent notificationIntent = null;
    // The operation decides which extras MainActivity gets. An unmatched operation leaves
    // notificationIntent null and mainActivityIntent without extras.
    if (operation.equals("showChatList")) {
      mainActivityIntent.putExtra("fromNotification", true);
      mainActivityIntent.putExtra("chatType", chatType);
      mainActivityIntent.putExtra("groupId", groupId);
      mainActivityIntent.putExtra("groupSiteId", groupSiteId);
      mainActivityIntent.setFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT lets a later matching PendingIntent replace this
      // one's extras instead of creating a new one.
      notificationIntent =
          PendingIntent.getActivity(
              context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    } else if (operation.equals("showParticularChat")) {
      mainActivityIntent.putExtra("fromNotification", true);
      mainActivityIntent.putExtra("openChatWithId", chatId);
      mainActivityIntent.putExtra("chatType", chatType);
      mainActivityIntent.putExtra("groupId", groupId);
      mainActivityIntent.putExtra("groupSiteId", groupSiteId);
      mainActivityIntent.setFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The chat id, cast to int, is the request code, so each chat gets its own PendingIntent.
      // Ids beyond the int range keep only their low 32 bits, for example 4294967297 becomes 1.
      notificationIntent =
          PendingIntent.getActivity(
              context, (int) chatId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    } else if (operation.equals("someone_has_shaked_you")) {
      // The shake flag and the sender's user and site ids go into AppConfiguration; the activity
      // intent carries the serialized user instead.
      appConfiguration.put(
          "someone_has_shaked_you",
          true);
      appConfiguration.put("userId", senderId);
      appConfiguration.put("userSiteId", senderSiteId);

      User user = (User) intent.getSerializableExtra("user");
      mainActivityIntent.putExtra("fromNotification", true);
      mainActivityIntent.putExtra("someone_has_shaked_you", true);
      mainActivityIntent.putExtra("user", user);
      mainActivityIntent.setFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Request code 0 is shared with the chat-list case, so under FLAG_UPDATE_CURRENT the newer
      // of the two replaces the other's extras.
      notificationIntent =
          PendingIntent.getActivity(
              context.getApplicationContext(), 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());


		/*
     * Send the notification. This will immediately display a notification icon
		 * and notification message in the Android Notification UI.
		 */
    if (chatId != -1) {
      // A real chat id takes precedence over the chat type.
      Utils.showNotificationForChat(context, chatId,
          contentTitle, tickerText, text, largeIcon, mainActivityIntent, notificationIntent);
    } else {
      // Without a chat id, chatType 1 keys the notification by group id and site, and any other
      // type by the sender's ids. For example, chatId -1, chatType 1 and groupId 7 call
      // showChatNotification with 7 and groupSiteId.
      if (chatType == 1) {
        Utils.showChatNotification(context, groupId, groupSiteId,
            contentTitle, tickerText, text, largeIcon, mainActivityIntent, notificationIntent);
      } else {
        Utils.showChatNotification(context, senderId, senderSiteId,
            contentTitle, tickerText, text, largeIcon, mainActivityIntent, notificationIntent);
      }
    }
  }

}
