/*
 * Receives GCM push messages and handles each one according to its push_type extra. Each handler
 * updates the local ShakeItDatabase, calls the bound ShakeItService to fetch or push data, and may
 * post a notification or an ordered broadcast. onCreate() starts binding to ShakeItService, and
 * WaitingServiceConnection stores the service in shakeItService when the bind completes. After the
 * empty-bundle and push_type checks, each push first blocks in waitForConnection() for up to 5
 * seconds. onDeletedMessages() resynchronizes every stored chat. A new_phone_contact_registered
 * push passes this service as the UserCallback, so onUserAdded() posts the notification for a
 * contact the provider reports.
 */
package at.g4g.shakeit.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ParseException;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import at.g4g.shakeit.MainActivity;
import at.g4g.shakeit.R;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.download.UserCallback;
import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.MissingContactsPermissionException;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.services.InteractionDao;
import at.g4g.shakeit.interfaces.services.MessageStore;
import at.g4g.shakeit.interfaces.services.PhoneContactProvider;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements UserCallback so that PhoneContactProvider.requestContacts(), called with this service
 * as its callback, can report users back to onUserAdded().
 */
public class GcmIntentService extends GcmListenerService implements UserCallback {
    /**
     * Null until onServiceConnected() copies the service out of the binder. Every branch that
     * calls a ShakeItService method depends on waitForConnection() having returned after that
     * assignment. If the wait times out first, the field is still null when those calls run.
     */
    private ShakeItService shakeItService = null;
    /**
     * Decides whether onDestroy() calls unbindService(). It is set when the bind request succeeds
     * and cleared on unbind.
     */
    private boolean bound = false;
    /**
     * One instance is passed to both bindService() in onCreate() and unbindService() in
     * onDestroy(). The two calls must get the same ServiceConnection object, which is why it is
     * kept in a field instead of being created per call.
     */
    private WaitingServiceConnection connection = new WaitingServiceConnection();

    /**
     * Turns the asynchronous ServiceConnection callback into a blocking wait. onServiceConnected()
     * stores the service, sets connected and calls notifyAll() on connectionLock.
     * waitForConnection() waits on that same monitor, so a push handler running off the main
     * thread can block until the service is usable.
     */
    private class WaitingServiceConnection implements ServiceConnection {
        /**
         * True from onServiceConnected() until onServiceDisconnected(). While it is set,
         * waitForConnection() returns at once instead of waiting on the lock.
         */
        private boolean connected = false;
        /**
         * Private monitor used only for wait() and notifyAll(). Both sides synchronize on this
         * object, because calling either method without holding its monitor throws
         * IllegalMonitorStateException.
         */
        private Object connectionLock = new Object();

        /**
         * The system calls this when the connection to the bound service is lost. Only the flag is
         * reset, so the next waitForConnection() call waits again for a reconnect.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binder reference in shakeItService is kept. bound stays set, so onDestroy()
            // still calls unbindService() for this connection.
            connected = false;
        }

        /**
         * The system delivers ServiceConnection callbacks on the main thread, while the waiting
         * push handler is blocked on connectionLock. This method therefore stores the service and
         * then releases any waiters.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires that the binder handed out for ShakeItService is a
            // ShakeItService.LocalBinder. A binder of any other type would throw
            // ClassCastException here, before shakeItService is set.
            ShakeItService.LocalBinder binder = (ShakeItService.LocalBinder) service;
            shakeItService = binder.getService();
            // Sets bound again, although onCreate() has already stored the result of
            // bindService(). The effect for onDestroy() is the same either way: unbindService()
            // runs.
            bound = true;
            Log.d("GcmIntentService.WaitingServiceConnection", "Successfully bound to the ShakeItService");
            // Set before notifyAll(), so a thread that wakes from the wait, or a caller that
            // arrives later and skips the wait, finds the flag already true.
            connected = true;

            // notifyAll() must be called while holding connectionLock. It wakes every thread
            // blocked in waitForConnection(), not just one, so concurrent handlers all continue.
            synchronized (connectionLock) {
                Log.d("GcmIntentService.WaitingServiceConnection", "unlocking the lock!");
                connectionLock.notifyAll();
            }
        }

        /**
         * Blocks the caller for at most 5 seconds. It returns after a notify, after the timeout,
         * or after a spurious wakeup, and it does not report which one happened. Callers therefore
         * cannot tell from the return whether shakeItService is set. An interrupt surfaces as
         * InterruptedException, which both callers only print before going on.
         */
        public void waitForConnection() throws InterruptedException {
            if (!connected) {
                Log.d("GcmIntentService.WaitingServiceConnection", "not connected yet - waiting for the lock");
                synchronized (connectionLock) {
                    // 1000 * 5 gives 5000 ms. wait() releases connectionLock while it sleeps,
                    // which lets onServiceConnected() enter its synchronized block and call
                    // notifyAll().
                    connectionLock.wait(1000 * 5); // 5 second timeout
                }
                Log.d("GcmIntentService.WaitingServiceConnection", "lock opened!");
            } else {
                Log.d("GcmIntentService.WaitingServiceConnection", "already connected, no need to wait()!");
            }
        }
    };

    /**
     * The bind is started when the service is created, so the connection can already be in
     * progress when the first push or deletion callback arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("GcmIntentService", "onCreate()");

        // BIND_AUTO_CREATE creates ShakeItService if it is not running. The boolean only says
        // whether the bind request was accepted; the connection itself arrives later in
        // onServiceConnected().
        bound = bindService(new Intent(this, ShakeItService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if the bind request succeeded, and does so before super.onDestroy(). Passing a
     * connection that was never bound to unbindService() throws IllegalArgumentException. Clearing
     * bound prevents a second unbind if this method runs again.
     */
    @Override
    public void onDestroy() {
        Log.d("GcmIntentService", "onDestroy()");

        if (bound) {
            unbindService(connection);
            bound = false;
        }

        super.onDestroy();
    }

    /**
     * Receives users reported by the PhoneContactProvider that the new_phone_contact_registered
     * branch starts. A null user is ignored. Otherwise a notification for that user is posted, and
     * tapping it opens MainActivity with the fromNotification and new_phone_contact_registered
     * extras set.
     */
    @Override
    public void onUserAdded(IUser user) {
        if (user != null) {
            Intent intent;
            PendingIntent pendingIntent;
            String title, text;

            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("fromNotification", true);
            intent.putExtra("new_phone_contact_registered", true);
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity: activities above
            // it are cleared, and the intent goes to onNewIntent() instead of a new instance being
            // stacked. Every notification intent in this class uses the same pair of flags.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT: these notifications carry no sender or chat,
            // so they share one PendingIntent; the others leave it to Utils.showChatNotification,
            // which keys it by the notification.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The same localized string serves as both the notification title and its text.
            text = this.getString(R.string.new_phonecontact_has_registered);
            title = text;

            Utils.showChatNotification(this, user.getUserId(),
                    user.getSiteId(), user.getUsername(), title, text, user.getAvatarFilename(), intent,
                    pendingIntent);
        }
    }

    /**
     * Does nothing, so any error reported through this callback is dropped.
     */
    @Override
    public void onError(String senderId) {
    }

    /**
     * GCM calls this when pending messages were deleted on the server, so the missed pushes will
     * not arrive. Instead of replaying them, every chat in the database is resynchronized through
     * ShakeItService. Each sync call has its own try, so an exception in one chat is printed and
     * the loop continues with the next chat.
     */
    @Override
    public void onDeletedMessages() {
        try {
            // Waits for the ShakeItService binding. A timeout or an interrupt is only printed, and
            // the chat loop below runs in any case.
            connection.waitForConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ShakeItDatabase database = ShakeItDatabase.getInstance(getApplicationContext());
        AppConfiguration config = new AppConfiguration(getApplicationContext());
        List<Chat> chats = database.getAllChats();

        for (Chat chat : chats) {
            // The logged-in user's ids are read again on every iteration. They are passed with the
            // chat to getLatestMessageDate().
            Pair<Long, Integer> loginPair = config.getLoginPair();

            // fetch chat messages
            Date since = null;

            // The start date is chosen in order from three cases: the newest stored message date
            // plus 2 seconds, then the chat's earliest message date, then null. For example, a
            // newest message stored at 12:00:00 leads to a sync from 12:00:02.
            since = database.getLatestMessageDate(chat, loginPair.first,
                    loginPair.second);

            if (since != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(since);
                // Moves the start 2 seconds past the newest stored message, so the requested range
                // begins after that message and not at its exact time.
                cal.add(Calendar.SECOND, 2);

                try {
                    shakeItService.synchronizeChatMessages(chat, cal.getTime(),
                            Utils.createDefaultSettings(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // fetch all messages
                since = database.getEarliestChatMessageDate(chat);

                if (since != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(since);

                    try {
                        shakeItService.synchronizeChatMessages(chat,
                                cal.getTime(), Utils.createDefaultSettings(),
                                false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // fetch with null date
                    try {
                        // Neither date is known, so null is passed as the start and the choice of
                        // range is left to synchronizeChatMessages().
                        shakeItService.synchronizeChatMessages(chat, null,
                                Utils.createDefaultSettings(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Handles a push by comparing push_type against each known type in an if/else chain; an
     * unknown type is only logged. Each branch reads its own string extras and parses ids with
     * valueOf or parseInt. Long.valueOf(null) and Integer.valueOf(null) throw
     * NumberFormatException, so in branches that parse outside a try, a missing or non-numeric id
     * ends the whole call with that exception.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("GcmIntentService", "onMessageReceived()");

        ShakeItDatabase database = ShakeItDatabase
                .getInstance(getApplicationContext());
        AppConfiguration config = new AppConfiguration(
                getApplicationContext());
        // An empty bundle is dropped without logging and without waiting for the service.
        if (!data.isEmpty()) {
            Log.i("GcmIntentService", "RECEIVED: " + data.toString());

            String pushType = data.getString("push_type");

            // Checked before the service wait, so a bundle without push_type returns immediately
            // after logging.
            if (pushType == null) {
                Log.e("GcmIntentService", "Received a push notification but push_type is not set! " + data.toString());
                return;
            }

            try {
                // Every recognized push type waits here, including those that only touch the
                // database.
                connection.waitForConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Loads the messages of the message id pair from the MessageStore. It then saves them
            // with a limit that comes from date_time_diff through Utils.offsetMillisFrom2014().
            // The new_message_group branch below runs the same steps and differs only in the order
            // it reads the extras.
            if (pushType.equals("new_message")) {
                MessageStore messageStore = ServiceLocator.getMessageStore();
                Long clientID = Long.valueOf(data.getString("LocalMessageID"));
                int siteID = Integer.valueOf(data.getString("MessageSiteID"));
                // Parsed and unboxed at once. A missing date_time_diff makes Long.valueOf() throw
                // NumberFormatException before anything is loaded.
                long appSinceMillis = Long.valueOf(data.getString("date_time_diff")).longValue();
                long millSinceUtc1970 = Utils.offsetMillisFrom2014(appSinceMillis);

                ISerializeableList<IMessage> result = messageStore.loadMessages(this, clientID, siteID);
                messageStore.saveListWithLimit(this, result, millSinceUtc1970);
            } else if (pushType.equals("new_message_group")) {
                MessageStore messageStore = ServiceLocator.getMessageStore();
                String diff = data.getString("date_time_diff");
                Long clientID = Long.valueOf(data.getString("LocalMessageID"));
                int siteID = Integer.valueOf(data.getString("MessageSiteID"));
                long appSinceMillis = Long.valueOf(diff).longValue();
                long millSinceUtc1970 = Utils.offsetMillisFrom2014(appSinceMillis);

                ISerializeableList<IMessage> result = messageStore.loadMessages(this, clientID, siteID);
                messageStore.saveListWithLimit(this, result, millSinceUtc1970);
            } else if (pushType.equals("message_received")) {
                // Looks up the one-to-one chat with the sender and gets its outgoing message ids
                // for the selector argument 0. If the message named by message_id and
                // message_site_id is among them, it is passed to markMessageFailed().
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                // Parsed outside the try below. A missing sender id therefore ends
                // onMessageReceived with NumberFormatException, while every later failure in this
                // branch, including a missing chat or message, is swallowed by the empty catch.
                long senderId = Long.valueOf(senderIdStr).longValue();
                int senderSiteId = Integer.valueOf(senderSiteIdStr).intValue();

                String messageIdStr = data.getString("message_id");
                String messageSiteIdStr = data.getString("message_site_id");

                try {
                    // chat type 0: single user chat
                    Chat chat = database.findChatByTypeAndUser(senderId, senderSiteId, 0);
                    Pair<Long, Integer> loginPair = config.getLoginPair();

                    List<Long> messageIds = database.getOutgoingMessageIds(loginPair.first, loginPair.second, chat.getId(), 0);

                    Message message = database.getMessageByIds(Long.valueOf(messageIdStr).longValue(), Integer.valueOf(messageSiteIdStr).intValue());
                    long messageId = message.getId();

                    // Linear scan over the returned ids that compares each one with the local row
                    // id of the message. markMessageFailed() runs once for every match.
                    for (long id : messageIds) {
                        if (id == messageId) {
                            database.markMessageFailed(messageId);
                        }
                    }
                } catch (Exception ex) {
                }
            } else if (pushType.equals("has_read_message_by_opening_chat")) {
                // Marks as read the outgoing messages of the one-to-one chat with the sender that
                // getOutgoingMessageIds() returns for selector 4. The read time is rebuilt from
                // date_time_diff.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                String dateTimeDiff = data.getString("date_time_diff");

                // re-calculate date
                Calendar cal = new GregorianCalendar(2014, 0, 1, 0, 0, 0);
                // The zone is switched to UTC before the first getTimeInMillis() call, which is
                // when the calendar turns its fields into an instant. The base is therefore taken
                // in UTC and not in the device's zone.
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                // date_time_diff counts whole seconds after the base instant. intValue() * 1000L
                // widens to long before multiplying, so large second counts cannot overflow int.
                // For example, "3600" adds 3,600,000 ms, one hour past the base. A value outside
                // int range throws NumberFormatException.
                cal.setTimeInMillis(cal.getTimeInMillis() + (Integer.valueOf(dateTimeDiff).intValue() * 1000L));

                int site = Integer.valueOf(senderSiteIdStr).intValue();
                // The sender id is parsed as int here, while other branches parse it as long. An
                // id above Integer.MAX_VALUE throws NumberFormatException in this branch.
                int userId = Integer.valueOf(senderIdStr).intValue();

                // Requires a stored one-to-one chat with the sender, because its id is used
                // directly for the outgoing message lookup.
                Chat chat = database.findChatByTypeAndUser(userId, site, 0);
                Pair<Long, Integer> loginPair = config.getLoginPair();

                List<Long> messageIds = database.getOutgoingMessageIds(loginPair.first, loginPair.second, chat.getId(), 4);
                database.markMessagesRead(messageIds, cal.getTimeInMillis());
            } else if (pushType.equals("has_read_message_by_opening_chat_group")) {
                // Resolves the sender as a stored user and the group chat from group_chat_id and
                // group_chat_site_id. Only NumberFormatException and ModelException are caught.
                // Either failure, or a null result, drops the push before date_time_diff is
                // parsed.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");
                String groupIdStr = data.getString("group_chat_id");
                String groupSiteIdStr = data.getString("group_chat_site_id");

                String dateTimeDiff = data.getString("date_time_diff");

                long senderId = Long.valueOf(senderIdStr).longValue();
                int senderSiteId = Integer.valueOf(senderSiteIdStr).intValue();

                Chat chat = null;
                User senderUser = null;

                try {
                    senderUser = database.getUserByUserId(senderId, senderSiteId);
                    // chat type 1: group chat
                    chat = database.findChatByTypeAndUser(Integer.valueOf(groupIdStr).intValue(), Integer.valueOf(groupSiteIdStr).intValue(), 1);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (ModelException e) {
                    e.printStackTrace();
                }

                if (senderUser == null || chat == null) {
                    Log.e("GcmIntentService", "Received a push notification (has_read_message_by_opening_chat_group) but sender or chat was not found! " + data.toString());
                    return;
                }

                // re-calculate date
                Calendar cal = new GregorianCalendar(2014, 0, 1, 0, 0, 0);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(cal.getTimeInMillis() + (Integer.valueOf(dateTimeDiff).intValue() * 1000L));
                // The same base-plus-seconds instant as in the one-to-one branch. It is computed
                // once and handed to both database calls below.
                long time = cal.getTimeInMillis();

                // markGroupMessagesRead() returns the ids of the messages it handled.
                // markReadIfAllReceived() receives those ids with the same time and sender, so the
                // two calls must run in this order.
                ArrayList<Long> messageIds = database.markGroupMessagesRead(senderUser.getId(), chat.getId(), time, senderId, senderSiteId);
                database.markReadIfAllReceived(chat.getId(), senderId, senderSiteId, messageIds, time);
            } else if (pushType.equals("read_message_confirmed")) {
                String messageIdStr = data.getString("message_id");
                String messageSiteIdStr = data.getString("message_site_id");

                // Both ids are null-checked before parsing, so in this branch only a non-numeric
                // value can still throw NumberFormatException.
                if (messageIdStr == null || messageSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (read_message_confirmed) but parameters are invalid! " + data.toString());
                    return;
                }

                Message message = database.getMessageByIds(Long.valueOf(messageIdStr).longValue(), Integer.valueOf(messageSiteIdStr).intValue());

                if (message == null) {
                    Log.e("GcmIntentService", "Received a push notification (read_message_confirmed) but associated Message was not found! " + data.toString());
                    return;
                }

                long messageId = message.getId();

                // Flags are looked up by the local row id returned by getId(), not by the server
                // id pair carried in the push.
                Visit flags = database.getMessageFlags(messageId);

                if (flags == null) {
                    Log.e("GcmIntentService", "Received a push notification (read_message_confirmed) but associated message flags were not found! " + data.toString());
                } else {
                    // READ_CONFIRMATION_RETURNED
                    flags.setCount(2);

                    // saveMessageFlags() reports success as a boolean. Both outcomes are only
                    // logged, and nothing is retried.
                    if (!database.saveMessageFlags(flags)) {
                        Log.e("GcmIntentService", "Received a push notification (read_message_confirmed) but couldn't update the message flags in the DB! " + data.toString());
                    } else {
                        Log.d("GcmIntentService", "message_received: set readConfirmationStatus for message to READ_CONFIRMATION_RETURNED: " + message.toString());
                    }
                }
            } else if (pushType.equals("you_were_added_to_a_group")) {
                Log.d("GcmIntentService", "Push: you_were_added_to_a_group");

                // Makes sure a group chat row exists, saves it, and lets ShakeItService process
                // it. It then posts a notification naming the group, and tapping it opens that
                // chat in MainActivity.
                String groupIdStr = data.getString("group_id");
                String groupSiteIdStr = data.getString("group_site_id");

                if (groupIdStr == null || groupSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (you_were_added_to_a_group) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: you_were_added_to_a_group: groupId = " + groupIdStr + ", groupSiteId = " + groupSiteIdStr);

                Chat chat = database.findChatByTypeAndUser(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue(), 1);

                // A group chat that is not yet stored is built with type 1 and the group's ids. If
                // the constructor throws ModelException, chat stays null, and the save below fails
                // inside its own try.
                if (chat == null) {
                    try {
                        chat = new Chat(Integer.valueOf(1), Long.valueOf(groupIdStr), Integer.valueOf(groupSiteIdStr));
                    } catch (ModelException e) {
                        e.printStackTrace();
                    }
                }

                config.getLoginPair();

                try {
                    ArrayList<Chat> chats = new ArrayList<Chat>();
                    chats.add(chat);
                    // saveChats() takes a list, so the single chat is wrapped in one. The chat is
                    // saved before processChatUpdate(chat, true) runs. An exception from either
                    // call is printed, and the branch still goes on to the notification.
                    database.saveChats(chats);
                    shakeItService.processChatUpdate(chat, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Group group = null;
                String contentTitle = null;

                try {
                    // The group is read only after processChatUpdate() has run. If it is missing,
                    // group.getName() throws inside this try, and the branch returns without
                    // posting a notification.
                    group = database.getGroup(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue());
                    contentTitle = String.format(Locale.getDefault(), getString(R.string.you_have_been_added), group.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("GcmIntentService", "Received a push notification (group_member_removed) but parameters are invalid! " + data.toString());
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.putExtra("group_member_removed", true);
                intent.putExtra("openChatWithId", chat.getId());
                intent.putExtra("chatType", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Posted with a null ticker and a null PendingIntent, so only the intent is handed
                // to Utils.showChatNotification().
                Utils.showChatNotification(this, group.getGroupId(),
                        group.getGroupSiteId(), group.getName(), null,
                        contentTitle, group.getAvatarFilename(), intent, null);
            } else if (pushType.equals("someone_has_shaked_you")) {
                // Fetches the sender through ShakeItService and stores the shake with the computed
                // distance. Instead of posting a notification itself, it sends an ordered
                // broadcast inside the app.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                User shaker = shakeItService.fetchAndStoreUser(Integer.valueOf(senderIdStr).intValue(), Integer.valueOf(senderSiteIdStr).intValue());
                // The avatar is fetched and the user saved again only when the fetch returned a
                // user. A null result is logged below, and the branch ends without storing a
                // shake.
                if (shaker != null) {
                    shakeItService.fetchUserAvatar(shaker);
                    database.saveUser(shaker);
                }

                if (shaker == null) {
                    Log.e("GcmIntentService", "Cannot fetch user information!");
                    return;
                }

                // Get device distance from remote user
                long distanceMeters = -1;
                // distanceMeters stays -1 whenever the distance cannot be computed. For example, a
                // missing stored latitude gives a null Float, and unboxing it into setLatitude()
                // throws NullPointerException, which this catch absorbs.
                try {
                    Float myLatitude = config.getFloat("latitude");
                    Float myLongitude = config.getFloat("longitude");

                    Location lastLocation = new Location("");
                    Location shakerLocation = new Location("");

                    lastLocation.setLatitude(myLatitude);
                    lastLocation.setLongitude(myLongitude);
                    shakerLocation.setLatitude(shaker.getLatitude());
                    shakerLocation.setLongitude(shaker.getLongitude());

                    // distanceTo() returns metres as a float, and the cast truncates it. For
                    // example, 1234.9 m is stored as 1234.
                    distanceMeters = (long) lastLocation.distanceTo(shakerLocation);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The shake is stored with the current time and the sender's position. The sender
                // id strings are parsed a second time here.
                Checkin checkin = new Checkin(Integer.valueOf(senderIdStr).intValue(), Integer.valueOf(senderSiteIdStr).intValue(), new Date(System.currentTimeMillis()), shaker.getLatitude(), shaker.getLongitude(), Long.valueOf(distanceMeters));
                database.insertOldShake(checkin);

                String ticker = String.format(Locale.getDefault(),
                        getString(R.string.someone_has_shaked_you_notification_ticker), shaker.getUsername());

                // setPackage() keeps the broadcast inside this app. sendOrderedBroadcast()
                // delivers it to receivers one at a time in priority order. The extras carry the
                // user, ticker, title, text, avatar file name and the push type as operation.
                Intent i = new Intent("at.g4g.shakeit.notificationbroadcast.EVENT");
                i.setPackage(getPackageName());
                i.putExtra("user", shaker);
                i.putExtra("ticker", ticker);
                i.putExtra("userId", shaker.getUserId());
                i.putExtra("userSiteId", shaker.getSiteId());
                i.putExtra("title", shaker.getUsername());
                i.putExtra("text", getString(R.string.someone_has_shaked_you));
                i.putExtra("largeIconFilename", shaker.getAvatarFilename());
                i.putExtra("operation", pushType);

                sendOrderedBroadcast(i, null);
            } else if (pushType.equals("new_shake_request")) {
                // Pulls pending incoming shakes, fetches the sender, and posts a notification.
                // Tapping it opens MainActivity with the user and, only if the push carried one,
                // the original message.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");
                String message = data.getString("message");
                // The default text fills only the notification body. The activity intent below
                // gets a message extra only when the push itself contained one.
                if (message == null) {
                    message = getString(R.string.new_shake_request_no_message);
                }

                if (senderIdStr == null || senderSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (new_shake_request) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: new_shake_request: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr + ", message = " + (message != null ? message : "(null)"));

                try {
                    // A failure to pull the shakes is logged, and the branch still goes on to
                    // fetch the sender.
                    shakeItService.pullAndStoreIncomingShakes();
                } catch (Exception ex) {
                    Log.e("GcmIntentService", "Exception during synchronizeIncomingShakes");
                    ex.printStackTrace();
                }

                // The sender ids are parsed as int here. A fetch that returns null ends the branch
                // without a notification.
                User user = shakeItService.fetchAndStoreUser(Integer.valueOf(senderIdStr).intValue(), Integer.valueOf(senderSiteIdStr).intValue());
                if (user != null) {
                    shakeItService.fetchUserAvatar(user);
                    database.saveUser(user);
                }

                if (user == null) {
                    Log.e("GcmIntentService", "Cannot fetch user information!");
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.putExtra("new_shake_request", true);
                intent.putExtra("user", user);
                if (data.getString("message") != null) {
                    intent.putExtra("message", data.getString("message"));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                String ticker, contentText;

                ticker = String.format(Locale.getDefault(), getString(R.string.new_shake_request_notification_ticker), user.getUsername());
                contentText = message;

                Utils.showChatNotification(this, user.getUserId(),
                        user.getSiteId(), user.getUsername(), ticker, contentText,
                        user.getAvatarFilename(), intent, null);
            } else if (pushType.equals("accept_shake")) {
                // Marks the locally stored sender as a contact and stores the date returned by
                // deletePictureDate() as the friends-since date. It then inserts an interaction
                // with 0 as its last argument. Unlike the request branches, nothing is fetched, so
                // the user must already be in the database.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");
                User user = null;

                try {
                    // Integer.parseInt(null) throws NumberFormatException. That exception is
                    // caught here, so missing ids end in the user == null return below.
                    user = database.getUserByUserId(Integer.parseInt(senderIdStr), Integer.parseInt(senderSiteIdStr));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (ModelException e) {
                    e.printStackTrace();
                }

                if (user == null) {
                    Log.e("GcmIntentService", "Received a push notification (accept_shake) but user was not found! " + data.toString());
                    return;
                }

                // mark as contact
                user.setContact(true);
                database.saveUser(user);

                // The date returned by ShakeItService.deletePictureDate() is written unchanged
                // with updateFriendsSinceDate().
                Date time = shakeItService.deletePictureDate(user.getUserId(), user.getSiteId());
                database.updateFriendsSinceDate(user.getUserId(), user.getSiteId(), time);

                InteractionDao dao = ServiceLocator.getInteractionDao();
                // An InsertException is only printed. By then the contact flag and the
                // friends-since date are already saved and stay in place.
                try {
                    dao.insertInteraction(getApplicationContext(), user.getUserId(), user.getSiteId(), 0);
                } catch (InsertException ex) {
                    ex.printStackTrace();
                }
            } else if (pushType.equals("new_look_around_request")) {
                // Follows the same flow as new_shake_request, except that it pulls look-around
                // requests and uses the look-around flag and ticker for the notification.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");
                String message = data.getString("message");
                if (message == null) {
                    message = getString(R.string.new_shake_request_no_message);
                }

                if (senderIdStr == null || senderSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (new_look_around_request) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: new_look_around_request: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr + ", message = " + (message != null ? message : "(null)"));

                try {
                    shakeItService.pullAndStoreLookAroundRequests();
                } catch (Exception ex) {
                    Log.e("GcmIntentService", "Exception during synchronizeLookAroundRequests");
                    ex.printStackTrace();
                }

                User user = shakeItService.fetchAndStoreUser(Integer.valueOf(senderIdStr).intValue(), Integer.valueOf(senderSiteIdStr).intValue());

                if (user != null) {
                    shakeItService.fetchUserAvatar(user);
                    database.saveUser(user);
                }

                if (user == null) {
                    Log.e("GcmIntentService", "Cannot fetch user information!");
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.putExtra("new_look_around_request", true);
                intent.putExtra("user", user);
                if (data.getString("message") != null) {
                    intent.putExtra("message", data.getString("message"));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                String ticker, contentText;

                ticker = String.format(
                        Locale.getDefault(),
                        getString(R.string.new_look_around_request_notification_ticker),
                        user.getUsername());
                contentText = message;

                Utils.showChatNotification(this, user.getUserId(),
                        user.getSiteId(), user.getUsername(), ticker, contentText,
                        user.getAvatarFilename(), intent, null);
            } else if (pushType.equals("new_sexy_request")) {
                // Handled by handleNewSexyRequest(), which receives the bundle and the same
                // database instance.
                handleNewSexyRequest(data, database);
            } else if (pushType.equals("new_visitor")) {
                // Saves the visit with the current time before fetching the visitor, so the visit
                // is stored even if the fetch returns null. Missing ids throw from parseLong or
                // parseInt before anything is saved.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                Triple<Long, Integer, Date> visit = new Triple<Long, Integer, Date>(
                        Long.parseLong(senderIdStr),
                        Integer.parseInt(senderSiteIdStr), new Date(System
                        .currentTimeMillis()));

                database.saveVisitor(visit);

                // A fetched visitor gets its avatar and is saved again. No notification is posted
                // for a visit.
                User visitingUser = shakeItService.fetchAndStoreUser(
                        visit.first.longValue(), visit.second.intValue());

                if (visitingUser != null) {
                    shakeItService.fetchUserAvatar(visitingUser);
                    database.saveUser(visitingUser);
                    Log.d("GcmIntentService",
                            "syncVisitors: fetched previously unknown user: "
                                    + visitingUser.toString());
                }
            } else if (pushType.equals("new_moment_is_liked")) {
                // Increments the commentLikesBadgeCount badge, then records a new like on the
                // moment identified by local_moment_id and moment_site_id.
                String clientIdStr = data.getString("local_moment_id");
                String siteIdStr = data.getString("moment_site_id");

                // increment badge count
                Utils.incrementBadgeCount(config, getApplicationContext(), "commentLikesBadgeCount");

                database.addNewLike(Long.valueOf(clientIdStr).longValue(), Integer.valueOf(siteIdStr).intValue());
            } else if (pushType.equals("new_picture_is_liked")) {
                // Looks up the stored file by the server id pair and adjusts the likes of the
                // profile picture linked to its local id. true adds a like here; the disliked
                // branch below passes false.
                String clientIdStr = data.getString("local_file_id");
                String siteIdStr = data.getString("file_site_id");

                StoredFile f = database.getFileByFileId(Long.valueOf(clientIdStr).longValue(), Integer.valueOf(siteIdStr).intValue());

                database.adjustProfilePictureLikesByFileStore(f.getId(), true);
            } else if (pushType.equals("new_picture_is_disliked")) {
                String clientIdStr = data.getString("local_file_id");
                String siteIdStr = data.getString("file_site_id");

                StoredFile f = database.getFileByFileId(Long.valueOf(clientIdStr).longValue(), Integer.valueOf(siteIdStr).intValue());

                database.adjustProfilePictureLikesByFileStore(f.getId(), false);
            } else if (pushType.equals("new_moment_is_commented")) {
                String clientIdStr = data.getString("local_moment_id");
                String siteIdStr = data.getString("moment_site_id");

                // Shares the commentLikesBadgeCount badge with moment likes, so comments and likes
                // add to one count.
                Utils.incrementBadgeCount(config, getApplicationContext(), "commentLikesBadgeCount");

                database.addNewComment(Long.valueOf(clientIdStr).longValue(), Integer.valueOf(siteIdStr).intValue());
            } else if (pushType.equals("sexy_accept")) {
                // Fetches the sender and deletes the locally cached profile pictures that
                // getProfilePictures() returns for the argument 3. It then sets canViewSexy in the
                // sender's contact settings and posts a notification.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                if (senderIdStr == null || senderSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (sexy_accept) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: sexy_accept: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr);

                User user = shakeItService.fetchAndStoreUser(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue());
                if (user != null) {
                    shakeItService.fetchUserAvatar(user);
                    database.saveUser(user);
                }

                if (user == null) {
                    Log.e("GcmIntentService", "Cannot fetch user information!");
                    return;
                }

                List<Picture> pictures = database.getProfilePictures(user.getUserId(), user.getSiteId(), 3);
                // Each picture is removed in three steps: the file on disk, the file-store row,
                // then the profile-picture row by owner id. Any exception skips to the next
                // picture. File.delete() returns false instead of throwing, so a file already
                // missing on disk does not stop the row deletions.
                for (Picture p : pictures) {
                    try {
                        StoredFile file = p.getFile();
                        new File(file.getFullPath(this)).delete();
                        database.deleteFileStore(file);
                        database.deleteProfilePicture(p.getOwnerId());
                    } catch (Exception ex) {
                        // NOOP
                    }
                }

                try {
                    // Read and written under the same key string, so the saved record replaces the
                    // stored one. Because the notification is in the same try, a failure here also
                    // means no notification is posted.
                    ContactSettings settings = database.getContactSettings(user.getUserId(), user.getSiteId(), "someone_elses_contact_setting");
                    settings.setCanViewSexy(true);
                    database.saveContactSettings(user.getUserId(), user.getSiteId(), settings, "someone_elses_contact_setting");

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("sexy_accepted", true);
                    intent.putExtra("user", user);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    String ticker, contentText;

                    ticker = String.format(
                            Locale.getDefault(),
                            getString(R.string.sexy_accepted_notification_ticker),
                            user.getUsername());
                    contentText = getString(R.string.sexy_accepted_notification_text);

                    Utils.showChatNotification(this, user.getUserId(),
                            user.getSiteId(), user.getUsername(), ticker, contentText,
                            user.getAvatarFilename(), intent, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (pushType.equals("is_online_now")) {
                // Refetches the sender so the stored user is replaced with the server's current
                // copy. There is no avatar fetch and no notification. is_offline_now below is
                // identical apart from its log text.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                if (senderIdStr == null || senderSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (is_online_now) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: is_online_now: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr);

                User user = shakeItService.fetchAndStoreUser(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue());

                if (user != null) {
                    database.saveUser(user);
                    Log.d("GcmIntentService", "Push: is_online_now: " + user.toString());
                }
            } else if (pushType.equals("is_offline_now")) {
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                if (senderIdStr == null || senderSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (is_offline_now) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: is_offline_now: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr);

                User user = shakeItService.fetchAndStoreUser(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue());

                if (user != null) {
                    database.saveUser(user);
                    Log.d("GcmIntentService", "Push: is_offline_now: " + user.toString());
                }
            } else if (pushType.equals("contact_settings_were_updated")) {

                try {
                    // Only android.net.ParseException is caught here. A NumberFormatException from
                    // parseInt on a missing or non-numeric id ends onMessageReceived.
                    String senderIdStr = data.getString("sender_id");
                    String senderSiteIdStr = data.getString("sender_site_id");

                    int senderId = Integer.parseInt(senderIdStr);
                    int senderSiteId = Integer.parseInt(senderSiteIdStr);

                    // Pulls the sender's record from the server. It is stored under the same key
                    // that the sexy_accept branch reads and writes.
                    ContactSettings contactSettings = shakeItService
                            .pullContactSettingsRecord(senderId, senderSiteId);
                    database.saveContactSettings(senderId, senderSiteId,
                            contactSettings,
                            "someone_elses_contact_setting");

                    Log.d("GcmIntentService",
                            "Push: contact_settings_were_updated ");

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (pushType.equals("group_member_removed")) {
                // All six ids must be present. The branch removes the member locally and flags the
                // chat deleted if the removed member is the logged-in user. It adds a system
                // message unless the logged-in user did the removal, then posts a group
                // notification.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");
                String groupIdStr = data.getString("group_id");
                String groupSiteIdStr = data.getString("group_site_id");
                String removedUserIdStr = data.getString("removed_user_id");
                String removedUserSiteIdStr = data.getString("removed_user_site_id");

                if (senderIdStr == null ||
                        senderSiteIdStr == null ||
                        groupIdStr == null ||
                        groupSiteIdStr == null ||
                        removedUserIdStr == null ||
                        removedUserSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (group_member_removed) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService",
                        "Push: group_member_removed: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr + ", groupId = " + groupIdStr + ", groupSiteId = " + groupSiteIdStr + ", removed_user_id = " + removedUserIdStr + ", removed_user_site_id = " + removedUserSiteIdStr);

                User sender = null;
                User removedUser = null;
                Group group = null;
                // All three lookups share one try. Any exception drops the push before anything
                // has been changed.
                try {
                    sender = database.getUserByUserId(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue());
                    removedUser = database.getUserByUserId(Long.valueOf(removedUserIdStr).longValue(), Integer.valueOf(removedUserSiteIdStr).intValue());
                    group = database.getGroup(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("GcmIntentService", "Received a push notification (group_member_removed) but parameters are invalid! " + data.toString());
                    return;
                }

                // Precondition: a stored group chat of type 1 exists for this group. Its id is
                // used below when flagging, saving the message and building the intent.
                Chat chat = database.findChatByTypeAndUser(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue(), 1);

                database.removeGroupMember(removedUser, group);
                Pair<Long, Integer> loginPair = config.getLoginPair();
                String contentTitle = null;
                String messageContent = null;

                // Counts as self-removal only when both id and site id match. The values are
                // unboxed with longValue() and intValue(), because == on Long or Integer objects
                // would compare references.
                if (loginPair.first.longValue() == removedUser.getUserId().longValue() && loginPair.second.intValue() == removedUser.getSiteId().intValue()) {
                    // self removed
                    database.flagGroupAsDeleted(chat.getId().longValue());
                    messageContent = getString(R.string.message_system_group_member_removed_self);
                    contentTitle = String.format(Locale.getDefault(), getString(R.string.group_member_removed_self_ticker), group.getName());
                } else {
                    messageContent = String.format(Locale.getDefault(), getString(R.string.message_system_group_member_removed), removedUser.getUsername());
                    contentTitle = String.format(Locale.getDefault(), getString(R.string.group_member_removed_ticker), removedUser.getUsername(), group.getName());
                }

                // create group message with info text
                if (loginPair.first.longValue() != sender.getUserId().longValue() || loginPair.second.intValue() != sender.getSiteId().intValue()) {
                    // The info message gets null for the first two constructor arguments, the
                    // login ids, the value 99, the UTF-8 bytes of the text, the current time and
                    // false. It is saved into the group chat, and a failure is only printed.
                    try {
                        Message message = new Message(null, null, loginPair.first, loginPair.second, Integer.valueOf(99), messageContent.getBytes(Charset.forName("UTF-8")), new Date(), Boolean.valueOf(false));
                        ArrayList<Message> messages = new ArrayList<Message>();
                        messages.add(message);
                        database.saveMessages(Utils.toIMessages(messages), chat, Utils.createDefaultSettings());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.putExtra("group_member_removed", true);
                intent.putExtra("openChatWithId", chat.getId());
                intent.putExtra("chatType", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // contentTitle is passed as both the ticker and the text, while the group name is
                // passed as the title.
                Utils.showChatNotification(this, group.getGroupId(),
                        group.getGroupSiteId(), group.getName(), contentTitle,
                        contentTitle, group.getAvatarFilename(), intent,
                        null);
            } else if (pushType.equals("group_deleted")) {
                // Unlike group_member_removed, this branch saves the system message and flags the
                // chat even when the group lookup failed. Only the notification needs both the
                // group and the chat.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");
                String groupIdStr = data.getString("group_id");
                String groupSiteIdStr = data.getString("group_site_id");

                if (senderIdStr == null ||
                        senderSiteIdStr == null ||
                        groupIdStr == null ||
                        groupSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (group_deleted) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService",
                        "Push: group_deleted: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr + ", groupId = " + groupIdStr + ", groupSiteId = " + groupSiteIdStr);

                Group group = null;
                try {
                    // A lookup failure is only printed, and group stays null, so the notification
                    // below is skipped.
                    group = database.getGroup(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Chat chat = database.findChatByTypeAndUser(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue(), 1);
                Pair<Long, Integer> loginPair = config.getLoginPair();

                // create group message with info text
                try {
                    String messageContent = getString(R.string.message_system_group_deleted);
                    Message message = new Message(null, null, loginPair.first, loginPair.second, Integer.valueOf(99), messageContent.getBytes(Charset.forName("UTF-8")), new Date(), Boolean.valueOf(false));
                    ArrayList<Message> messages = new ArrayList<Message>();
                    messages.add(message);
                    database.saveMessages(Utils.toIMessages(messages), chat, Utils.createDefaultSettings());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Guarded by a null check, so a push for an unknown chat changes nothing here
                // beyond the attempted message save above.
                if (chat != null)
                    database.flagGroupAsDeleted(chat.getId().longValue());

                if (group == null || chat == null) {
                    Log.e("GcmIntentService", "Received a push notification (group_deleted) but associated group or chat was not found! " + data.toString());
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.putExtra("group_deleted", true);
                intent.putExtra("openChatWithId", chat.getId());
                intent.putExtra("chatType", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                String ticker = null;

                ticker = String.format(Locale.getDefault(), getString(R.string.group_deleted_ticker), group.getName());

                Utils.showChatNotification(this, group.getGroupId(),
                        group.getGroupSiteId(), group.getName(), ticker, ticker,
                        group.getAvatarFilename(), intent, null);
            } else if (pushType.equals("birthday_reminder")) {
                // Requires the sender to be stored locally. The chat with them is optional and
                // only adds openChatWithId to the intent; without it, tapping opens MainActivity
                // with no chat to open.
                String senderIdStr = data.getString("sender_id");
                String senderSiteIdStr = data.getString("sender_site_id");

                if (senderIdStr == null || senderSiteIdStr == null) {
                    Log.e("GcmIntentService", "Received a push notification (birthday_reminder) but parameters are invalid! " + data.toString());
                    return;
                }

                Log.d("GcmIntentService", "Push: birthday_reminder: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr);

                Chat chat = database.findChatByTypeAndUser(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue(), 0);
                User user = null;

                try {
                    user = database.getUserByUserId(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (user == null) {
                    Log.e("GcmIntentService", "Cannot fetch user information!");
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.putExtra("birthday_reminder", true);

                if (chat != null) {
                    intent.putExtra("openChatWithId", chat.getId());
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                String ticker, contentText;

                ticker = String.format(Locale.getDefault(), getString(R.string.birthday_reminder_ticker), user.getUsername());
                // The formatted ticker is also used as the notification body.
                contentText = ticker;

                Utils.showChatNotification(this, user.getUserId(),
                        user.getSiteId(), user.getUsername(), ticker, contentText,
                        user.getAvatarFilename(), intent, null);
            } else if (pushType.equals("new_phone_contact_registered")) {
                // requestContacts() reports users to this service's onUserAdded(). If it throws
                // MissingContactsPermissionException, the permission request is made through the
                // static MainActivity.currentActivity.
                PhoneContactProvider provider = ServiceLocator.getPhoneContactProvider();

                try {
                    provider.requestContacts(this.getApplicationContext(), this);
                } catch (MissingContactsPermissionException e) {
                    PermissionHelper.requestPermissions(Defaults.PermissionGroups.contactPermissions, MainActivity.currentActivity, MainActivity.currentActivity, false);
                }
            } else if (pushType.equals("has_updated_group")) {
                // The ids are not null-checked. Refreshing the group is left entirely to
                // ShakeItService.refreshGroup().
                String groupIdStr = data.getString("group_id");
                String groupSiteIdStr = data.getString("group_site_id");

                Log.d("GcmIntentService", "Push: has_updated_group: groupId = " + groupIdStr + ", groupSiteId = " + groupSiteIdStr);

                shakeItService.refreshGroup(Long.valueOf(groupIdStr).longValue(), Integer.valueOf(groupSiteIdStr).intValue());
            } else {
                // Unknown push types are only logged at debug level, and nothing is stored.
                Log.d("GcmIntentService", "Push: receiceved unknown push type : " + pushType.toString());
            }
        }
    }

    /**
     * Called from onMessageReceived() after the service wait, with the database instance that
     * method obtained. It checks the sender ids and pulls incoming requests, logging a failure and
     * carrying on. It then fetches and saves the sender with avatar and posts a notification with
     * fixed text. Unlike new_shake_request, it puts no message extra on the intent.
     */
    private void handleNewSexyRequest(Bundle data, ShakeItDatabase database) {
        String senderIdStr = data.getString("sender_id");
        String senderSiteIdStr = data.getString("sender_site_id");

        if (senderIdStr == null || senderSiteIdStr == null) {
            Log.e("GcmIntentService", "Received a push notification (new_sexy_request) but parameters are invalid! " + data.toString());
            return;
        }

        Log.d("GcmIntentService", "Push: new_sexy_request: senderId = " + senderIdStr + ", senderSiteId = " + senderSiteIdStr);

        try {
            shakeItService.pullIncomingSexyRequests();
        } catch (Exception ex) {
            Log.e("GcmIntentService", "Exception during synchronizeIncomingSexyRequests");
            ex.printStackTrace();
        }

        // Here the sender id is parsed as long. A null result after the fetch ends the method
        // without a notification.
        User user = shakeItService.fetchAndStoreUser(Long.valueOf(senderIdStr).longValue(), Integer.valueOf(senderSiteIdStr).intValue());
        if (user != null) {
            shakeItService.fetchUserAvatar(user);
            database.saveUser(user);
        }

        if (user == null) {
            Log.e("GcmIntentService", "Cannot fetch user information!");
            return;
        }

        // Tapping the notification opens MainActivity with the new_sexy_request flag and the
        // fetched user.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("fromNotification", true);
        intent.putExtra("new_sexy_request", true);
        intent.putExtra("user", user);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String ticker, contentText;

        ticker = String.format(Locale.getDefault(), getString(R.string.new_sexy_request_notification_ticker), user.getUsername());
        contentText = getString(R.string.new_sexy_request_notification_text);

        Utils.showChatNotification(this, user.getUserId(),
                user.getSiteId(), user.getUsername(), ticker, contentText,
                user.getAvatarFilename(), intent, null);
    }
}
