package at.g4g.shakeit.util;

import android.content.Context;
import android.content.Intent;

import at.g4g.shakeit.ShakeItApplication;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells of stored new messages: for each chat among them, the ordered broadcast that an open
 * chat's MessagesFragment receives first and ShowNotificationBroadcastReceiver turns into a
 * notification that opens the chat.
 */
public class MessageNotifier {

    /**
     * The messages must be stored already (their local ids set). The newest of each chat gives
     * the notification's text, if it is a text.
     */
    public void notifyNewMessages(List<IMessage> messages) {
        Context context = ShakeItApplication.getInstance();
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        Map<Long, Chat> chats = new LinkedHashMap<Long, Chat>();
        Map<Long, IMessage> newest = new LinkedHashMap<Long, IMessage>();
        for (IMessage message : messages) {
            Chat chat = db.getChatByMessageId(message.getId());
            chats.put(chat.getId(), chat);
            newest.put(chat.getId(), message);
        }
        for (Map.Entry<Long, IMessage> entry : newest.entrySet()) {
            Chat chat = chats.get(entry.getKey());
            IMessage message = entry.getValue();
            Intent i = new Intent("at.g4g.shakeit.notificationbroadcast.EVENT");
            // The group's or the sender's name and picture, where this phone has them stored.
            String title = null;
            String avatar = null;
            try {
                if (chat.getType() == 1) {
                    Group group = db.getGroup(chat.getUserId(), chat.getSiteId());
                    i.putExtra("groupId", chat.getUserId());
                    i.putExtra("groupSiteId", chat.getSiteId());
                    if (group != null) {
                        title = group.getName();
                        avatar = group.getAvatarFilename();
                    }
                } else {
                    User user = db.getUserByUserId(chat.getUserId(), chat.getSiteId());
                    if (user != null) {
                        title = user.getUsername();
                        avatar = user.getAvatarFilename();
                    }
                }
            } catch (ModelException e) {
                e.printStackTrace();
            }

            // setPackage limits the broadcast to receivers inside this app.
            i.setPackage(context.getPackageName());
            i.putExtra("chatId", chat.getId());
            i.putExtra("chatType", chat.getType());
            i.putExtra("userId", message.getSenderId());
            i.putExtra("userSiteId", message.getSenderSiteId());
            i.putExtra("ticker", title);
            i.putExtra("title", title);
            i.putExtra("text", message.getContentType() == 0 ? new String(message.getContent(), Charset.forName("UTF-8")) : null);
            i.putExtra("largeIconFilename", avatar);
            i.putExtra("operation", "showParticularChat");

            // Ordered broadcast: receivers run one at a time in priority order.
            context.sendOrderedBroadcast(i, null);
        }
    }
}
