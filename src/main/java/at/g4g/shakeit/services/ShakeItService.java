/*
 * Runs the app's server work as an Android service. Callers either start it with an intent whose
 * "taskId" extra picks one job, or bind through LocalBinder and call its public methods directly.
 * onStartCommand takes a partial wake lock, queues the start id and runs the job on an AsyncTask
 * whose doInBackground fills a TaskResult. onPostExecute posts that result on the EventBus, pops a
 * start id, calls stopSelf and releases the lock. Jobs call thin wrappers around apiClient, which
 * catch failures and return null or false, then copy the results into ShakeItDatabase. Files move
 * in chunks of chunkSize bytes; the chunk size and the client are both set up in onCreate.
 */
package at.g4g.shakeit.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import at.g4g.shakeit.AsyncTask;
import at.g4g.shakeit.LookAroundReplyFragment;
import at.g4g.shakeit.MainActivity;
import at.g4g.shakeit.R;
import at.g4g.shakeit.ShakeItApplication;
import at.g4g.shakeit.ShakeItReplyFragment;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.core.ShakeItResult;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.download.DownloadListener;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.exceptions.MissingContactsPermissionException;
import at.g4g.shakeit.exceptions.PageException;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.interfaces.services.FileTransferService;
import at.g4g.shakeit.interfaces.services.MessageStore;
import at.g4g.shakeit.interfaces.services.PageDateSource;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.Counters;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.model.IdPairList;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.ShakeMePhoneStateListener;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.ItemRegistry;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import at.g4g.shakeit.interfaces.services.PhoneContactProvider;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.model.Interaction;
import at.g4g.shakeit.model.IncomingRequest;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.util.ModelListBuilder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Other components either bind to get this instance or start it with an intent. The static
 * appPreferences field is reassigned on every onCreate, so code outside the service reads whatever
 * the latest instance loaded.
 */
public class ShakeItService extends Service {

    /**
     * Hooks that uploadFile and uploadFileReturningIds call while they store a local copy and send
     * it. onError receives the locally saved record when the server record cannot be created, just
     * before the upload throws. onComplete receives it once the server ids are known, before any
     * chunk is sent. In uploadFile, onProgress follows each chunk with a percentage, and onStart
     * comes last, right after onProgress(100). Because this is an inner class, each instance needs
     * the enclosing service.
     */
    public abstract class UploadCallback {
        public abstract void onStart();

        public abstract void onProgress(int progress);

        public abstract void onComplete(StoredFile storedFile) throws Exception;

        public abstract void onError(StoredFile storedFile) throws Exception;
    }

    /**
     * Per-file notifications for a download, each naming the StoredFile concerned. onComplete also
     * carries the FileInfo the server reported, and onError carries a message text.
     */
    public abstract class DownloadCallback {
        public abstract void onStart(StoredFile storedFile);

        public abstract void onProgress(StoredFile storedFile, int progress);

        public abstract void onComplete(StoredFile storedFile, FileInfo fileInfo);

        public abstract void onError(StoredFile storedFile, String error);
    }

    /**
     * Hands the running service itself to a bound client, so the client calls its public methods
     * in the same process without any marshalling.
     */
    public class LocalBinder extends Binder {
        public ShakeItService getService() {
            return ShakeItService.this;
        }
    }

    /**
     * Assigned in onCreate and read by nearly every task. The login pair, the chunk size, the
     * position flags and the stored credentials all come from here.
     */
    public static Preferences appPreferences = null;
    static public ShakeMePhoneStateListener phoneStateListener = null;
    static public TelephonyManager telephonyManager = null;
    public static ArrayList<Object> pendingObjects = new ArrayList<>();
    /**
     * Shared local store obtained from ShakeItDatabase.getInstance; every task writes its server
     * results through it.
     */
    ShakeItDatabase database;
    /**
     * Created at the end of onCreate. If construction failed it stays null, and each apiClient
     * wrapper below then fails inside its own try block and returns its failure value instead of
     * throwing.
     */
    private ServerClient apiClient;
    /**
     * Upload chunk length in bytes, parsed from the "upload_chunksize" preference.
     * calculateChunks, createFile and both chunk loops rely on it being positive, and the server
     * is told this value when a file record is created.
     */
    private long chunkSize;
    private final IBinder binder = new LocalBinder();
    private ArrayList<String> storagePermissions = new ArrayList<>(Arrays.asList(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"}));
    /**
     * Start ids of commands whose task has not finished yet. Each finished task removes the oldest
     * entry, which is not necessarily its own id. stopSelf(int) stops the service only when the id
     * it gets is the latest one delivered, so the service keeps running while newer commands are
     * still queued.
     */
    private LinkedList<Integer> pendingIds = new LinkedList<>();
    /**
     * Incremented on entering synchronize2 and decremented in its finally block, so it holds the
     * number of synchronize2 calls in progress. getFailureCount exposes the value.
     */
    private int failureCount = 0;

    /**
     * Sets up the shared state every task needs, in dependency order: preferences, chunk size,
     * database, the trust store, and finally the server client built from them.
     */
    @Override
    public void onCreate() {
        Log.d("ShakeItService", "onCreate()");

        // get persistently saved preferences
        appPreferences = ServiceLocator.getPreferences(this.getApplicationContext());

        // Long.valueOf throws NumberFormatException when "upload_chunksize" is absent or not
        // numeric. That would end onCreate before database and apiClient are assigned.
        chunkSize = Long.valueOf(appPreferences.getString("upload_chunksize"));

        database = ShakeItDatabase.getInstance(this);

        // Loads the bundled BKS trust store for ServerClient. Any failure is only printed. If
        // getInstance failed, trusted is null; if only the load failed, it is an instance that was
        // never loaded. In both cases the client is built with that value.
        KeyStore trusted = null;
        try {
            char[] passphrase = "shakeit".toCharArray();
            trusted = KeyStore.getInstance("BKS");
            InputStream trustStream = getResources().openRawResource(R.raw.shakeit_trusted_certificates_store);
            try {
                trusted.load(trustStream, passphrase);
            } finally {
                trustStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The app's own versionCode goes to the client along with the preferences and the
            // trust store. If the package lookup or the constructor throws, apiClient stays null.
            apiClient = new ServerClient(this.appPreferences, trusted, getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the client on a new thread so onDestroy returns at once. apiClient is cleared only
     * after close returns normally. If apiClient was never created, the resulting
     * NullPointerException is caught and printed inside that thread.
     */
    @Override
    public void onDestroy() {
        Log.d("ShakeItService", "onDestroy()");
        Thread disconnectThread = new Thread(new Runnable() {
           public void run() {
               try {
                   apiClient.close();
                   apiClient = null;
               } catch (Exception e) { e.printStackTrace(); }
           }
        });
        disconnectThread.start();
    }

    /**
     * Each command gets its own wake lock and its own AsyncTask. Returning START_REDELIVER_INTENT
     * asks the system to deliver the intent again if the process dies before stopSelf has been
     * reached for that start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ShakeItService", "onStartCommand()");
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShakeItService.WakeLock");
        Log.d("ShakeItService", "onStartCommand: acquiring wakelock");
        // The lock is not reference counted, so the single release() in onPostExecute, in
        // onCancelled or in the submission-failure path frees it however many acquires happened.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        // The id is queued before the task is submitted, so it is already present when any of the
        // three release paths pops an entry.
        pendingIds.add(startId);

        // Holds the whole job; onPostExecute publishes the value that doInBackground returns.
        // Branches are chosen by comparing taskTypeId with literal numbers, so a new job needs
        // both a new branch here and a matching "taskId" from the sender.
        AsyncTask<Intent, Void, TaskResult> task = new AsyncTask<Intent, Void, TaskResult>() {
            @Override
            protected TaskResult doInBackground(Intent... params) {
                Intent intent = params[0];
                TaskResult result = new TaskResult();

                // The -1 default matches no branch. An intent without "taskId" therefore ends in
                // the unknown-task branch and produces no event.
                final int taskTypeId = intent.getIntExtra("taskId", -1);
                // The task number is stored in the count field so that subscribers can tell which
                // job a posted TaskResult belongs to.
                result.setCount(taskTypeId);

                Log.d("ShakeItService", "Started Service:" + String.valueOf(taskTypeId));

                final Intent resultIntent = intent.getParcelableExtra("resultIntent");

                // Any exception thrown by a branch lands in the catch at the end, which marks the
                // result active and attaches the error. Subscribers must check the error before
                // treating an active result as success.
                try {
                    // Full synchronization. synchronize2 returns true whenever it returns at all.
                    // The result therefore becomes active only while the
                    // "appStartedSuccessfullyBefore" flag in the "ShakeIt" preferences file is
                    // still unset.
                    if (taskTypeId == 0) {
                        boolean newData = synchronize2();
                        SharedPreferences prefs = getApplication().getSharedPreferences("ShakeIt", Context.MODE_PRIVATE);
                        if (newData && !prefs.getBoolean("appStartedSuccessfullyBefore", false))
                            result.setActive(true);

                    } else if (taskTypeId == 2) {
                        // Registers the notification token from the "gcmtoken" extra; the result
                        // is active only when the server accepts it.
                        if (addNotificationToken(intent.getStringExtra("gcmtoken")))
                            result.setActive(true);

                    } else if (taskTypeId == 100) {
                        // Upload through FileTransferService. Both "fileId" and "fileSiteId" must
                        // be present, otherwise nothing is sent. This branch never marks the
                        // result active.
                        FileTransferService fileTransferServices = ServiceLocator.getFileTransferService();
                        Integer listenerId = intent.getIntExtra("listenerId", -1);
                        if (listenerId > -1) {
                            DownloadListener listener = (DownloadListener) ItemRegistry.getItem(listenerId);
                        }
                        Long fileId = intent.getLongExtra("fileId", -1);
                        Integer fileSite_id = intent.getIntExtra("fileSiteId", -1);
                        FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                        if ((fileId != -1) && (fileSite_id != -1)) {
                            fileTransferServices.uploadFile(getApplicationContext(), new IdPair(fileId, fileSite_id), fileInfo, null);
                        }

                    } else if (taskTypeId == 1) {
                        // Creates a group chat in this order: optional avatar upload, group
                        // creation on the server, local group and chat rows with a system message,
                        // member invitations, and finally a refresh of the new chat from the
                        // server.
                        File avatar = (File) intent.getSerializableExtra("avatarFile");
                        String title = intent.getStringExtra("description");

                        @SuppressWarnings("unchecked")
                        ArrayList<User> members = (ArrayList<User>) intent.getSerializableExtra("contacts");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        /* get the picture */
                        Long pictureId = null;
                        Integer pictureSiteId = null;
                        // The avatar goes to storage type 1. The StoredFile's remote id and
                        // position become the group's picture id and picture site id; without an
                        // avatar both stay null.
                        if (avatar != null) {
                            StoredFile storedFile = uploadFile(avatar, 1, "image/jpeg", null);
                            if (storedFile != null) {
                                pictureId = storedFile.getRemoteId();
                                pictureSiteId = storedFile.getPosition();
                                /* delete the picture */
                                if (deleteFile)
                                    avatar.delete();
                            } else {
                                /* delete the picture */
                                if (deleteFile)
                                    avatar.delete();
                                throw new Exception("create groupchat: Error uploading the file to the server: " + avatar.getAbsolutePath());
                            }
                        }

                        /* create the group on the server */
                        Pair<Long, Integer> info = createGroupchat(title, title, pictureId, pictureSiteId);
                        if (info == null)
                            throw new Exception("create groupchat: Error creating the group on the server!");

                        /* get the group into the db */
                        Chat newChat = null;
                        // Local bookkeeping. Failures here are only printed, so the invitations
                        // below still go out; newChat keeps whatever value it had when the failure
                        // occurred.
                        try {
                            Pair<Long, Integer> temp = appPreferences.getLoginPair();
                            User user = database.getUserByUserId(temp.first, temp.second);
                            // The logged-in user, taken from the login pair, is recorded as the
                            // group's owner ids.
                            Group group = new Group(info.first, info.second, title, title, temp.first, temp.second, pictureId, pictureSiteId,  null);
                            // Members are turned into id pairs so saveGroup can store the
                            // membership together with the group row.
                            ArrayList<Pair<Long, Integer>> add = new ArrayList<>();
                            for (User i : members) {
                                Log.d("ShakeItService", i.toString());
                                add.add(new Pair<>(i.getUserId(), i.getSiteId()));
                            }
                            database.saveGroup(group, add);

                            // Chat type 1 marks a group chat keyed by the group's id pair;
                            // elsewhere in this class type 0 is used for one-to-one chats.
                            newChat = new Chat(1, group.getGroupId(), group.getGroupSiteId());
                            ArrayList<Chat> col = new ArrayList<>();
                            col.add(newChat);
                            database.saveChats(col);

                            // The chat is read back so newChat carries the row id the database
                            // assigned, which saveMessages needs in order to attach the system
                            // message.
                            newChat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);

                            String msg = String.format(Locale.getDefault(), getString(R.string.message_system_group_created), user.getUsername());
                            // Content type 99 is the local system notice used for group events.
                            // Its text is the localized template filled in with the creator's user
                            // name and stored as UTF-8. The own user is the sender, and no receipt
                            // is forced.
                            Message m = new Message(null, null, temp.first, temp.second, 99, msg.getBytes(Charset.forName("UTF-8")), new Date(), false);
                            ArrayList<Message> l = new ArrayList<>();
                            l.add(m);
                            database.saveMessages(Utils.toSerializableList(l), newChat, Utils.createDefaultVisit());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        /* invite the members to the group */
                        for (User i : members) {
                            // Invitations are sent one at a time after the local save; a refused
                            // invitation is only logged and the remaining members are still
                            // invited.
                            if (!sendGroupchatInvitation(i.getUserId(), i.getSiteId(), info.first, info.second))
                                Log.e("ShakeItService", "Error inviting a user into the new group: " + i.toString() + ", group: " + info.toString());
                        }

                        // Pulls the group from the server, refreshes members and avatars, and
                        // fetches the chat's messages before the task reports success.
                        processChatUpdate(newChat, true);
                        result.setActive(true);

                    } else if (taskTypeId == 99) {
                        // Fetches messages by the two id lists in the "messageIds" extra and hands
                        // them to MessageStore. The result stays inactive even when this succeeds.
                        MessageStore messageStore = ServiceLocator.getMessageStore();
                        IdPairList pairList = (IdPairList)intent.getSerializableExtra("messageIds");
                        ISerializeableList messageList = apiClient.fetchMessages(pairList.getFirstIds(), pairList.getSecondIds());
                        messageStore.saveList(getApplicationContext(), messageList);

                    } else if (taskTypeId == 23) {
                        // Updates an existing group. The current avatar ids are kept unless a new
                        // avatar file is supplied and uploaded.
                        Group group = (Group) intent.getSerializableExtra("group");
                        File avatar = (File) intent.getSerializableExtra("avatar");
                        String description = intent.getStringExtra("description");
                        String name = intent.getStringExtra("name");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        Long newPictureId = group.getAvatarId();
                        Integer newPictureSiteId = group.getAvatarSiteId();

                        /* get the picture */
                        if (avatar != null) {
                            StoredFile storedFile = uploadFile(avatar, 1, "image/jpeg", null);
                            if (storedFile != null) {
                                newPictureId = storedFile.getRemoteId();
                                newPictureSiteId = storedFile.getPosition();
                                /* delete the picture */
                                if (deleteFile)
                                    avatar.delete();
                            } else {
                                /* delete the picture */
                                if (deleteFile)
                                    avatar.delete();
                                throw new Exception("update groupchat: Error uploading the file to the server: " + avatar.getAbsolutePath());
                            }
                        }

                        // updateGroup writes the server first and the local row second. Only when
                        // both succeed is the group chat refreshed, without pulling its messages.
                        if (updateGroup(group, name, description, newPictureId, newPictureSiteId)) {
                            Chat chat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);
                            processChatUpdate(chat, false);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 3) {
                        // Text message to a stored chat; chatId -1 is the default when the extra
                        // is absent. The ShakeItResult is returned to the caller whether it
                        // succeeded or not.
                        long chatId = intent.getLongExtra("chatId", -1);
                        String content = intent.getStringExtra("message");
                        boolean confirmationRequest = intent.getBooleanExtra("requestConfirmation", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendTextMessage(chat, content, confirmationRequest);

                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 6) {
                        // Picture with caption. The source file is deleted only when "deleteFile"
                        // is set and sendPictureMessage returned normally; an exception skips the
                        // deletion.
                        long chatId = intent.getLongExtra("chatId", -1);
                        File file = (File) intent.getSerializableExtra("file");
                        boolean confirmation_needed = intent.getBooleanExtra("requestConfirmation", false);
                        String description = intent.getStringExtra("inputDescription");
                        boolean deleteFile = intent.getBooleanExtra("deleteFile", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendPictureMessage(chat, file, confirmation_needed, description);

                        if (resultMessage.isSuccess())
                            result.setActive(true);

                        if (deleteFile)
                            file.delete();
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 80) {
                        // Sends several pictures to one chat in two passes. The first pass
                        // creates, for each file, a server file record, a file-store copy, a
                        // message of content type 3 and its attachment. The second pass sends each
                        // file's chunks and then posts its message. messages and triples are
                        // filled in the same order as files, so the index counter links the three
                        // lists.
                        long chatId = intent.getLongExtra("chatId", -1);
                        @SuppressWarnings("unchecked")
                        final ArrayList<File> files = (ArrayList<File>) intent.getSerializableExtra("file");
                        final ArrayList<Message> messages = new ArrayList<>();
                        final ArrayList<Triple<Long, Integer, StoredFile>> triples = new ArrayList<>();
                        final boolean confirmationRequested = intent.getBooleanExtra("requestConfirmation", false);
                        final ArrayList<String> descriptions = intent.getStringArrayListExtra("inputDescriptions");
                        boolean deleteFile = intent.getBooleanExtra("deleteFile", false);

                        final Chat chat = database.getChatById(chatId);
                        // create a message and an attachment record in our DB for every file
                        for (final File file : files) {
                            final Message message = new Message();
                            triples.add(uploadFileReturningIds(file, 0, "image/jpeg", new UploadCallback() {
                                // Builds the picture message content in little-endian order:
                                // 8-byte file id, 4-byte file site id, 4-byte description length,
                                // the description bytes, then the thumbnail. It then saves the
                                // message and its attachment record.
                                private void saveMessage(StoredFile storedFile) throws Exception {
                                    byte[] thumb = createThumbnail(file);
                                    // file id (8) + file site id (4) + thumbnail
                                    int size = (thumb != null ? thumb.length : 0) + 12;
                                    // Example: a 2-byte description and a 500-byte thumbnail give
                                    // size 512 and a buffer of 2 + 512 + 4 = 518 bytes, which is 8
                                    // + 4 + 4 + 2 + 500.
                                    ByteBuffer bb = ByteBuffer.allocate(descriptions.get(files.indexOf(file)).getBytes().length + size + 4);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    // A record saved in the onError path has no server ids, so 0
                                    // is written for both the file id and the site id.
                                    bb.putLong(storedFile.getRemoteId() == null ? 0L : storedFile.getRemoteId().longValue());
                                    bb.putInt(storedFile.getPosition() == null ? 0 : storedFile.getPosition().intValue());
                                    bb.putInt(descriptions.get(files.indexOf(file)).getBytes().length);
                                    bb.put(descriptions.get(files.indexOf(file)).getBytes());
                                    if (thumb != null) {
                                        bb.put(thumb);
                                    }

                                    // add message to the db
                                    ContactSettings contactSettings = database.getContactSettings(chat.getUserId(), chat.getSiteId(), "contact_setting");
                                    DisplayOptions displayOptions = database.getChatSettings();

                                    message.setSenderId(appPreferences.getLoginPair().first);
                                    message.setSenderSiteId(appPreferences.getLoginPair().second);
                                    message.setContentType(3);
                                    message.setContent(bb.array());
                                    message.setTimestamp(new Date());
                                    message.setForcedReceipt(contactSettings.isNotGlobal() ? contactSettings.isAlwaysForceSendReceiptConfirmation() : displayOptions.isArchived());

                                    ArrayList<Message> col = new ArrayList<>();
                                    col.add(message);
                                    // The last argument records whether the caller asked for
                                    // confirmation.
                                    Visit v = new Visit(0L, 0, 1, confirmationRequested ? 1 : 0);

                                    // saveMessages must write the row id into message, because the
                                    // attachment below and the flag updates in the second pass
                                    // both refer to that id.
                                    if (!database.saveMessages(Utils.toSerializableList(col), chat, v))
                                        throw new Exception("can't create message record in the DB");
                                    if (message.getId() == Defaults.ContentDefaults.nullLong())
                                        throw new Exception("created message record has no _id!");

                                    // Attachment kind 0 is the picture kind, matching the mapping
                                    // of content type 3 to 0 in downloadMessageAttachments.
                                    Attachment att = new Attachment(message.getId(), 0, storedFile);
                                    if (!database.upsertAttachment(att))
                                        throw new Exception("Can't create attachment record in the DB");
                                }

                                // Both outcomes store the message, so even a file whose server
                                // record could not be created leaves a local message.
                                // uploadFileReturningIds still throws after onError, which ends
                                // the task before the later files.
                                @Override
                                public void onComplete(StoredFile storedFile) throws Exception { saveMessage(storedFile); }

                                @Override
                                public void onProgress(int progress) { }

                                @Override
                                public void onStart() { }

                                @Override
                                public void onError(StoredFile storedFile) throws Exception { saveMessage(storedFile); }
                            }));
                            // add message to the list
                            messages.add(message);
                        }

                        /* upload chunks */
                        ShakeItResult resultMessage = null;
                        // Second pass. A chunk failure gives the current message's flags score 2
                        // and rethrows, so later files are neither uploaded nor posted. The result
                        // posted is that of the last file.
                        int counter = 0;
                        for (File file : files) {
                            Message message = messages.get(counter);
                            Triple<Long, Integer, StoredFile> triple = triples.get(counter);
                            try {
                                // Reads the original file passed in the intent, not the file-store
                                // copy made in the first pass.
                                uploadChunks(file, triple.first, triple.second, triple.third);
                            } catch (Exception ex) {
                                if (message.getId() != Defaults.ContentDefaults.nullLong()) {
                                    Visit v = database.getMessageFlags(message.getId());
                                    if (v != null) {
                                        v.setScore(2);
                                        database.saveMessageFlags(v);
                                    }
                                }
                                throw ex;
                            }
                            // After the chunks, sendMessage stamps the message with the server
                            // time, saves it again and sets its delivery score from the server's
                            // answer.
                            Log.d("ShakeItService", "sendMessageWithAttachment: successful file upload to the server!");
                            /* post message to the server */
                            resultMessage = sendMessage(chat, message, confirmationRequested);
                            if (deleteFile)
                                file.delete();
                            counter++;
                        }
                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 21) {
                        // Generic file message; sendFileMessage chooses the message type from the
                        // "mimeType" extra.
                        long chatId = intent.getLongExtra("chatId", -1);
                        File file = (File) intent.getSerializableExtra("file");
                        boolean confirmationRequested = intent.getBooleanExtra("requestConfirmation", false);
                        String mimeType = intent.getStringExtra("mimeType");

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendFileMessage(chat, file, mimeType, confirmationRequested);
                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 4) {
                        // Shake with the "pattern" extra. A null checkin from sendShake raises
                        // NullPointerException at getUserId; the inner handler turns that into an
                        // enabled result instead of an active one. A user that cannot be fetched
                        // leaves the result active without an extra.
                        String position = intent.getStringExtra("pattern");

                        Checkin checkin = sendShake(position);
                        try {
                            User user = fetchAndStoreUser(checkin.getUserId(), checkin.getSiteId());
                            if (user != null) {
                                // Only a found user gets the shake recorded locally and its avatar
                                // fetched. The user is then saved again so the avatar filename is
                                // kept.
                                database.insertOldShake(checkin);
                                fetchUserAvatar(user);
                                database.saveUser((IUser) user);
                                result.setExtra(user);
                            }
                            result.setActive(true);
                        } catch (NullPointerException e) {
                            // user could not be fetched / was not found
                            result.setEnabled(true);
                        }

                    } else if (taskTypeId == 5) {
                        // Sends a shake request. A return value of 1 marks the result active. Any
                        // other value, including the 2 the wrapper returns on an exception, is
                        // passed back in the timestamp field.
                        User user = (User) intent.getSerializableExtra("user");
                        String message = intent.getStringExtra("message");

                        long newChatId = sendShakeRequest(user.getUserId(), user.getSiteId(), message);
                        if (newChatId == 1)
                            result.setActive(true);
                        else
                            result.setTimestamp(newChatId);

                    } else if (taskTypeId == 8) {
                        // Changes the own avatar: upload to storage type 0, delete the source if
                        // asked, then register the remote ids with the server. The user's avatar
                        // filename becomes the file-store path, and the user is saved.
                        User user = (User) intent.getSerializableExtra("user");
                        File file = (File) intent.getSerializableExtra("file");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        StoredFile storedFile = uploadFile(file, 0, "image/jpeg", null);
                        file.getAbsolutePath();
                        /* delete the file */
                        if (deleteFile) {
                            file.delete();
                        }
                        if (storedFile == null)
                            throw new Exception("changeUserAvatar: error uploading the file to the server!");
                        if (!changeAvatar(storedFile.getRemoteId(), storedFile.getPosition()))
                            throw new Exception("changeUserAvatar: cannot change avatar on the server!");
                        user.setAvatarFilename(storedFile.getFullPath(ShakeItService.this));
                        database.saveUser((IUser) user);
                        result.setActive(true);

                    } else if (taskTypeId == 7) {
                        // Refreshes one user from the server; 0 ids are the defaults when the
                        // extras are absent.
                        long userId = intent.getLongExtra("userId", 0);
                        int siteId = intent.getIntExtra("siteId", 0);

                        if (fetchAndStoreUser(userId, siteId) != null)
                            result.setActive(true);

                    } else if (taskTypeId == 9) {
                        // rv stays 0 unless old shakes were pulled and replaced locally; only then
                        // is the result active.
                        int rv = 0;

                        ArrayList<Checkin> checkins = pullOldShakes();
                        if (checkins != null) {
                            Log.d("ShakeItService", "pullOldShakes: success!");
                            for (Checkin checkin: checkins)
                                Log.d("ShakeItService", "   " + checkin.getUserId() + ", " + checkin.getSiteId());

                            if (database.replaceOldShakes(checkins))
                                rv = 1;
                        }

                        if (rv == 1)
                            result.setActive(true);

                    } else if (taskTypeId == 11) {
                        // Pulls incoming shakes, fetches each sender once, and replaces the stored
                        // list.
                        if (pullAndStoreIncomingShakes())
                            result.setActive(true);

                    } else if (taskTypeId == 10) {
                        // Answers an incoming shake. replyToShake must return 1, otherwise the
                        // task fails. The incoming list is then pulled again so the stored shakes
                        // match the server.
                        User user = (User) intent.getSerializableExtra("user");
                        String text = intent.getStringExtra("message");
                        int choice = intent.getIntExtra("verdict", 0);

                        if (replyToShake(user.getUserId(), user.getSiteId(), choice) != 1)
                            throw new Exception("replyToShake failed!");
                        pullAndStoreIncomingShakes();

                        // Build New Chat Object if User Accepted shake
                        if (choice == ShakeItReplyFragment.acceptAction) {
                            // An accepted shake creates a one-to-one chat row (type 0) for the
                            // sender and sets the "showNewMessageToast" flag in the default shared
                            // preferences.
                            Chat chat = new Chat(0, user.getUserId(), user.getSiteId());
                            ArrayList<Chat> col = new ArrayList<>();
                            col.add(chat);
                            database.saveChats(col);
                            // Enable Pending Toast for user
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showNewMessageToast", true).commit();
                        }
                        // The user, the optional text and the chosen verdict are returned to the
                        // subscriber.
                        result.setExtra(user);
                        if (text != null)
                            result.setTitle(text);
                        result.setCode(choice);
                        result.setActive(true);

                    } else if (taskTypeId == 12) {
                        // Look-around search. A zero latitude or a zero longitude counts as no
                        // position, and both are then sent as null; for example latitude 0 with
                        // longitude 16.3 still sends nulls. Each phase is timed in the log.
                        double latitude = intent.getDoubleExtra("latitude", 0);
                        double longitude = intent.getDoubleExtra("longitude", 0);
                        Log.d("ShakeItService", "Look ARound Request:  " + String.valueOf(latitude) + "   " + String.valueOf(longitude));
                        long start = System.currentTimeMillis();

                        ArrayList<LookAroundResult> lookAroundResults;
                        if (0 != latitude && 0 != longitude)  {
                            lookAroundResults = requestLookAround(Double.valueOf(latitude), Double.valueOf(longitude));
                        }
                        else {
                            lookAroundResults = requestLookAround((Double) null, (Double) null);
                        }
                        Log.d("ShakeItService", "Get LookAroundResults took us:" + String.valueOf(System.currentTimeMillis() - start));
                        if (lookAroundResults != null) {
                            Log.d("ShakeItService", "requestLookAround success!");
                            for (LookAroundResult lookAroundResult : lookAroundResults)
                                Log.d("ShakeItService", "   " + lookAroundResult.toString());

                            start = System.currentTimeMillis();
                            // Activity reflects only this replacement of the stored results; the
                            // user fetches after it do not change the outcome unless they throw.
                            if (database.replaceLookAroundResults(lookAroundResults))
                                result.setActive(true);
                            Log.d("ShakeItService", "Update Database with LookAroundResults took us:" + String.valueOf(System.currentTimeMillis() - start));

                            start = System.currentTimeMillis();
                            // Every listed user is fetched and saved, then saved again after
                            // fetchUserAvatar so the downloaded avatar path is stored;
                            // fetchAndStoreUser has already saved the user once without it.
                            for (LookAroundResult lAR : lookAroundResults) {
                                User newUser = fetchAndStoreUser(lAR.getUserId(), lAR.getSiteId());
                                if (newUser != null) {
                                    fetchUserAvatar(newUser);
                                    database.saveUser((IUser) newUser);
                                }
                            }
                            Log.d("ShakeItService", "Update Users from LookAroundResults took us:" + String.valueOf(System.currentTimeMillis() - start));
                        }

                    } else if (taskTypeId == 13) {
                        // Profile view: pulls the profile and a fresh copy of the user with its
                        // avatar. The profile is stored and returned only when it was pulled and
                        // replaceProfile succeeded.
                        User user = (User) intent.getSerializableExtra("user");

                        Profile profile = pullProfile(user.getUserId(), user.getSiteId());
                        User update = fetchAndStoreUser(user.getUserId(), user.getSiteId());
                        fetchUserAvatar(update);
                        database.saveUser((IUser) update);

                        // store in db
                        if (profile != null && database.replaceProfile(profile, user)) {
                            result.setProfile(profile);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 14) {
                        // Own profile update: server first, then the local profile, then the
                        // status message. Because of &&, changeStatus runs only after
                        // replaceProfile succeeded, and the status is saved on the user only when
                        // both did.
                        Profile profile = (Profile) intent.getSerializableExtra("profile");
                        String statusMessage = intent.getStringExtra("statusMessage");

                        if (updateProfile(profile)) {

                            // store in db
                            Pair<Long, Integer> idPair = appPreferences.getLoginPair();
                            User user = database.getUserByUserId(idPair.first, idPair.second);

                            if (database.replaceProfile(profile, user) && changeStatus(statusMessage)) {
                                user.setStatusMessage(statusMessage);
                                if (database.saveUser((IUser) user))
                                    result.setActive(true);
                            }
                        }

                    } else if (taskTypeId == 15) {
                        // Resyncs one user's pictures of the given kind (default 3) and deletes
                        // local pictures that are no longer on the server.
                        User user = (User) intent.getSerializableExtra("user");
                        int pictureEntityType = intent.getIntExtra("type", 3);

                        if (synchronizeProfilePicturesVerified(user.getUserId(), user.getSiteId(), pictureEntityType))
                            result.setActive(true);

                    } else if (taskTypeId == 16) {
                        // Adds a picture. The upload's onComplete callback saves the Picture
                        // locally, with its thumbnail, before the server registration; addPicture
                        // then registers the remote ids. If registration fails, the local file
                        // record is deleted and the task fails.
                        final User user = (User) intent.getSerializableExtra("user");
                        File file = (File) intent.getSerializableExtra("file");
                        final int type = intent.getIntExtra("type", 3);
                        final String title = intent.getStringExtra("title");
                        final String description = intent.getStringExtra("description");
                        final String tags = intent.getStringExtra("tags");
                        final byte[] thumbBytes = intent.getByteArrayExtra("thumbnail");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        final Picture picture = new Picture();

                        final StoredFile storedFile = uploadFile(file, 1, "image/jpeg", new UploadCallback() {

                            @Override
                            public void onComplete(StoredFile storedFile) {
                                picture.setUserId(user.getUserId());
                                picture.setUserSiteId(user.getSiteId());
                                picture.setTitle(title);
                                picture.setDescription(description);
                                picture.setTags(tags);
                                picture.setFile(storedFile);
                                picture.setData(thumbBytes);

                                ArrayList<Picture> col = new ArrayList<>();
                                col.add(picture);
                                database.saveProfilePictures(user.getUserId(), user.getSiteId(), type, col);
                            }

                            @Override
                            public void onProgress(int progress) { }

                            @Override
                            public void onStart() { }

                            @Override
                            public void onError(StoredFile storedFile) { }
                        });
                        if (deleteFile)
                            file.delete();
                        if (storedFile == null) {
                            if (picture.getFile() != null)
                                database.deleteFileStore(picture.getFile());
                            throw new Exception("uploadPicture: error uploading the file to the server!");
                        }
                        // addPicture receives the kind, title, description and tags together with
                        // the remote id pair and the thumbnail bytes.
                        if (addPicture(type, title, description, tags, storedFile.getRemoteId(), storedFile.getPosition(), thumbBytes)) {
                            result.setActive(true);
                        } else {
                            database.deleteFileStore(picture.getFile());
                            throw new Exception("uploadPicture: cannot register the uploaded picture with the server!");
                        }

                    } else if (taskTypeId == 82) {
                        // Pulls messages for the passed chat with all-zero visit flags and limit
                        // set, so the window is bounded by the chat start date stored by the last
                        // sync.
                        Chat chat = (Chat) intent.getSerializableExtra("chat");

                        Visit v = new Visit(0L, 0, 0, 0);
                        synchronizeChatMessages(chat, null, v, true);
                        result.setActive(true);

                    } else if (taskTypeId == 17 || taskTypeId == 18) {
                        // 18: the own user leaves the group, 17: another member is removed
                        long userId = intent.getLongExtra("user_id", 0);
                        // The member is looked up by the local row id in "user_id". Without that
                        // user or without the group extra, the task fails.
                        Group group = (Group) intent.getSerializableExtra("group");

                        User author = database.getUserById(userId);
                        if (author == null || group == null)
                            throw new Exception("removeGroupMember: invalid or missing parameters!");
                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                        Chat chat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);

                        // Server first. The local membership, the system notice and, for task 18,
                        // the chat row are changed only after the server agreed. Failures while
                        // writing the notice are printed and do not affect the result.
                        if (removeGroupMember(author.getUserId(), author.getSiteId(), group.getGroupId(), group.getGroupSiteId())) {
                            database.removeGroupMember(author, group);

                            try {
                                String msg;
                                if (taskTypeId == 18) {
                                    msg = getString(R.string.message_system_group_member_removed_self);
                                    // remove self from group
                                    database.deleteChat(chat.getId());
                                } else
                                    msg = String.format(Locale.getDefault(), getString(R.string.message_system_group_member_removed), author.getUsername());
                                Message m = new Message(null, null, ownId.first, ownId.second, 99, msg.getBytes(Charset.forName("UTF-8")), new Date(), false);
                                ArrayList<Message> list = new ArrayList<>();
                                list.add(m);

                                database.saveMessages(Utils.toSerializableList(list), chat, Utils.createDefaultVisit());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            result.setActive(true);
                        }

                    } else if (taskTypeId == 19) {
                        // Invites a contact into an existing group. On server success the
                        // membership is added locally and a member-added notice is written to the
                        // group chat; local failures are only printed.
                        long newContactId = intent.getLongExtra("userId", 0);
                        int newContactSiteId = intent.getIntExtra("siteId", 0);
                        long groupId = intent.getLongExtra("groupId", 0);
                        int groupSiteId = intent.getIntExtra("groupSiteId", 0);

                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                        Chat chat = database.findChatByTypeAndUser(groupId, groupSiteId, 1);
                        User newUser = database.getUserByUserId(newContactId, newContactSiteId);

                        if (sendGroupchatInvitation(newContactId, newContactSiteId, groupId, groupSiteId)) {
                            try {
                                Group group = database.getGroup(groupId, groupSiteId);
                                database.addGroupMember(group, new Pair<Long, Integer>(Long.valueOf(newContactId), Integer.valueOf(newContactSiteId)));

                                String msg = String.format(Locale.getDefault(), getString(R.string.message_system_group_member_added), newUser.getUsername());
                                Message m = new Message(null, null, ownId.first, ownId.second, 99, msg.getBytes(Charset.forName("UTF-8")), new Date(), false);
                                ArrayList<Message> list = new ArrayList<>();
                                list.add(m);
                                database.saveMessages(Utils.toSerializableList(list), chat, Utils.createDefaultVisit());

                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            result.setActive(true);
                        }

                    } else if (taskTypeId == 20) {
                        // Deletes a group. Because of &&, the local chat row is deleted only after
                        // the server accepted, and the notice is written only when both steps
                        // succeeded.
                        Group group = (Group) intent.getSerializableExtra("group");

                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();

                        Chat chat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);

                        if (deleteGroup(group.getGroupId(), group.getGroupSiteId()) && database.deleteChat(chat.getId())) {
                            try {
                                String msg = getString(R.string.message_system_group_deleted);
                                Message m = new Message(null, null, ownId.first, ownId.second, 99, msg.getBytes(Charset.forName("UTF-8")), new Date(), false);
                                ArrayList<Message> list = new ArrayList<>();
                                list.add(m);
                                database.saveMessages(Utils.toSerializableList(list), chat, Utils.createDefaultVisit());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            result.setActive(true);
                        }

                    } else if (taskTypeId == 22) {
                        // Local only: removes the chat's messages and resets its last message id
                        // to 0, without contacting the server.
                        int chatType = intent.getIntExtra("type", -1);
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);
                        if (database.deleteChatMessages(chatType, userId, siteId)) {
                            database.setLastMessageId(database.findChatByTypeAndUser(userId, siteId, chatType).getId(), 0L);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 76) {
                        // Clears a chat on the server, then removes its messages and the chat row
                        // locally. Chat listeners are notified only when the row was actually
                        // deleted.
                        int chatType = intent.getIntExtra("type", -1);
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);

                        if (clearChatLog(chatType, userId, siteId)) {
                            database.deleteChatMessages(chatType, userId, siteId);
                            if (database.deleteChat(userId, siteId, chatType)) {
                                database.notifyChatsChanged();
                                result.setActive(true);
                            }
                        }

                    } else if (taskTypeId == 24) {
                        // Stores a contact's settings on the server and then locally; the caller's
                        // "showMessage" flag is returned in the pending field.
                        ContactSettings contactSettings = (ContactSettings) intent.getSerializableExtra("contactsettings");
                        User user = (User) intent.getSerializableExtra("user");
                        boolean showMessage = intent.getBooleanExtra("showMessage", true);

                        if (updateContactSettings(user.getUserId(), user.getSiteId(), contactSettings)
                                && database.saveContactSettings(user.getUserId(), user.getSiteId(), contactSettings, "contact_setting")) {
                            result.setPending(showMessage);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 25) {
                        // Pushes the locally stored notification settings to the server.
                        NotificationSettings notificationSettings = database.getNotificationSettings();
                        if (updateNotificationSettings(notificationSettings)) {
                            Log.d("ShakeItService", "Successful update of the notification settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 26) {
                        // Creates a moment. It is saved locally first, with the server clock when
                        // available. Each attachment is then uploaded and linked to the local row,
                        // and finally the server moment is created with the uploaded ids. Mode 0
                        // makes the moment friends-only; any other mode, including the default 2,
                        // makes it public.
                        String text = intent.getStringExtra("message");
                        boolean allowComments = intent.getBooleanExtra("canComment", false);
                        boolean tagLocation = intent.getBooleanExtra("isCoordinationPost", false);
                        boolean forFriendsOnly = intent.getIntExtra("mode", 2) == 0;
                        ArrayList<String> attachments = intent.getStringArrayListExtra("attachments");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        // prefer the server's timestamp for the new moment
                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                        Date serverTimeStamp  = pullTimestamp();
                        if (serverTimeStamp == null) {
                            Log.w("ShakeItService", "Couldn't get server timestamp - using client time!");
                            serverTimeStamp  = new Date();
                        }

                        final Moment moment = new Moment();
                        moment.setUserId(ownId.first);
                        moment.setSiteId(ownId.second);
                        moment.setAuthorId(ownId.first);
                        moment.setAuthorSiteId(ownId.second);
                        moment.setText(text);
                        moment.setIsPublic(!forFriendsOnly);
                        moment.setTimestamp(serverTimeStamp);
                        moment.setCanComment(allowComments);
                        moment.setNumberOfLikes(0);
                        moment.setLiked(false);
                        // This first save must assign moment.getId(), because the upload callbacks
                        // link each attachment to that local id.
                        database.saveMoment(moment);

                        ArrayList<Pair<Long, Integer>> ids = new ArrayList<>();
                        // A failed upload is logged and left out of ids, so the moment is created
                        // without that attachment.
                        if (attachments != null)
                            for (String s : attachments) {
                                File file = new File(s);
                                StoredFile storedFile = uploadFile(file, 0, "image/jpeg", new UploadCallback() {
                                    @Override
                                    public void onComplete(StoredFile storedFile) {
                                        Moment.MomentRef picture = new Moment.MomentRef();
                                        picture.setReferenceSiteId(moment.getId());
                                        picture.setReferenceTarget(storedFile);
                                        database.saveMomentAttachment(moment.getId(), picture);
                                    }

                                    @Override
                                    public void onProgress(int progress) {}

                                    @Override
                                    public void onStart() { }

                                    @Override
                                    public void onError(StoredFile storedFile) { }
                                });
                                if (deleteFile)
                                    file.delete();
                                if (storedFile == null)
                                    Log.e("ShakeItService", "Error uploading " + s + " to the server!");
                                else
                                    ids.add(new Pair<>(storedFile.getRemoteId(), storedFile.getPosition()));

                            }

                        Double latitude = null;
                        Double longitude = null;
                        // The location comes from the stored float preferences, and only when the
                        // post asks for it; otherwise both values stay null.
                        if (tagLocation) {
                            latitude = (double) appPreferences.getFloat("latitude");
                            longitude = (double) appPreferences.getFloat("longitude");
                        }

                        // On success the server's id pair and the location are saved on the same
                        // local row. On failure the local moment remains without server ids and
                        // the result is inactive.
                        Pair<Long, Integer> momentIds = createMoment(text, ids, allowComments, forFriendsOnly, latitude, longitude);
                        if (momentIds != null) {
                            moment.setMomentId(momentIds.first.longValue());
                            moment.setMomentSiteId(momentIds.second.intValue());
                            moment.setLatitude(latitude);
                            moment.setLongitude(longitude);
                            database.saveMoment(moment);

                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 27) {
                        // Deletes a moment on the server by its id pair, then locally by the row
                        // id in "moment_id".
                        long id = intent.getLongExtra("momentId", 0);
                        int siteId = intent.getIntExtra("momentSiteId", 0);
                        long pk = intent.getLongExtra("moment_id", -1);

                        if (deleteMoment(id, siteId)) {
                            database.deleteMoment(pk);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 28) {
                        // Adds a comment. It is appended and saved locally before the server call,
                        // with the own login pair as its target ids. On success the id pair the
                        // server returns becomes its author ids and it is saved again. On failure
                        // the local comment stays and the result is inactive.
                        Moment moment = (Moment) intent.getSerializableExtra("moment");
                        String text = intent.getStringExtra("message");

                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();

                        Moment.Comment comment = new Moment.Comment();
                        comment.setText(text);
                        comment.setTimestamp(new Date());
                        comment.setTargetId(ownId.first.longValue());
                        comment.setTargetSiteId(ownId.second.intValue());

                        // update the database on moment comments
                        moment.getComments().add(comment);
                        database.saveMomentComments(moment.getId(), moment.getComments());

                        Pair<Long, Integer> commentIds = createComment(moment.getMomentId(), moment.getMomentSiteId(), text);
                        if (commentIds != null) {
                            comment.setAuthorId(commentIds.first.longValue());
                            comment.setAuthorSiteId(commentIds.second.intValue());

                            // update the database on moment comments
                            database.saveMomentComments(moment.getId(), moment.getComments());

                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 29) {
                        // Deletes a comment on the server, then locally by row id.
                        long id = intent.getLongExtra("commentId", 0);
                        int siteId = intent.getIntExtra("commentSiteId", 0);
                        long pk = intent.getLongExtra("comment_id", -1);

                        if (deleteComment(id, siteId)) {
                            database.deleteMomentComment(pk);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 30) {
                        // Like: the count and the flag are changed and saved before the server
                        // call, and rolled back if the call fails. For example, 4 likes become 5
                        // and return to 4 when createLike returns false.
                        long pk = intent.getLongExtra("moment_id", -1);

                        Moment moment = database.loadMoment(pk);
                        if (moment == null) {
                            Log.e("ShakeItService", "BACKGROUND_TASK_CREATE_LIKE: can\'t find Moment with DB id " + pk + " in the local database!");
                        } else {
                            // temporarily increase the like count
                            moment.setNumberOfLikes(moment.getNumberOfLikes() + 1);
                            moment.setLiked(true);
                            database.saveMoment(moment);

                            if (createLike(moment.getMomentId(), moment.getMomentSiteId()))
                                result.setActive(true);
                            else {
                                moment.setNumberOfLikes(moment.getNumberOfLikes() - 1);
                                moment.setLiked(false);
                                database.saveMoment(moment);
                            }
                        }

                    } else if (taskTypeId == 31) {
                        // Unlike, the mirror of task 30: the count drops first and is restored if
                        // deleteLike fails.
                        long pk = intent.getLongExtra("moment_id", -1);

                        Moment moment = database.loadMoment(pk);
                        if (moment == null) {
                            Log.e("ShakeItService", "BACKGROUND_TASK_DELETE_LIKE: can\'t find Moment with DB id " + pk + " in the local database!");
                        } else {
                            // temporarily decrease the like count
                            moment.setNumberOfLikes(moment.getNumberOfLikes() - 1);
                            moment.setLiked(false);
                            database.saveMoment(moment);

                            if (deleteLike(moment.getMomentId(), moment.getMomentSiteId()))
                                result.setActive(true);
                            else {
                                moment.setNumberOfLikes(moment.getNumberOfLikes() + 1);
                                moment.setLiked(true);
                                database.saveMoment(moment);
                            }
                        }

                    } else if (taskTypeId == 32) {
                        // Abuse report; content type 1 and reason 1 are the defaults when the
                        // extras are missing.
                        final int type = intent.getIntExtra("contentType", 1);
                        final long itemId = intent.getLongExtra("objectId", -1);
                        final int siteId = intent.getIntExtra("siteId", -1);
                        final int reasonId = intent.getIntExtra("abuseSubtype", 1);
                        final String text = intent.getStringExtra("abuseDesc");

                        if (reportAbuse(type, itemId, siteId, reasonId, text))
                            result.setActive(true);

                    } else if (taskTypeId == 33) {
                        // Media exchanged with one contact. Each triple holds a kind, the file id
                        // and the file site id. Files already complete locally are skipped; the
                        // others get their file info and are downloaded while external storage is
                        // mounted. Download errors are printed, and once the list was stored the
                        // result is active and carries the whole list.
                        long userId = intent.getLongExtra("userId", 0);
                        int userSiteId = intent.getIntExtra("siteId", 0);

                        ArrayList<Triple<Integer, Long, Integer>> files = pullExchangedMedia(userId, userSiteId);
                        if (files != null && database.updateExchangedMedia(userId, userSiteId, files)) {
                            for (Triple<Integer, Long, Integer> triple : files) {
                                long fileId = triple.second;
                                int fileSiteId = triple.third;

                                FileInfo fileInfo;
                                StoredFile file = database.getFileByFileId(fileId, fileSiteId);
                                if (file != null) {
                                    // the exchanged medium is already in the database - check if it has been completely downloaded
                                    File f = new File(file.getFullPath(ShakeItService.this));
                                    // Complete means status 100, an existing file, and a file
                                    // length equal to the recorded size. For example, a
                                    // 20,000-byte record with a 12,000-byte file on disk is
                                    // downloaded again.
                                    if (file.getStatus() == 100 && f.exists() && f.length() == file.getSize()) {
                                        Log.d("ShakeItService", "background_pull_exchanged_media: exchanged media already downloaded, continuing");
                                        continue;
                                    }
                                    Log.w("ShakeItService", "background_pull_exchanged_media: exchanged media has a file_store record in the database, but seems to be incomplete. Redownloading.");
                                    fileInfo = getFileInfo(fileId, fileSiteId);
                                    if (fileInfo == null) {
                                        Log.e("ShakeItService", "background_pull_exchanged_media: can't get file info for file " + fileId + ", " + fileSiteId);
                                        continue;
                                    }
                                } else {
                                    // the exchanged medium is not yet in the database
                                    fileInfo = getFileInfo(fileId, fileSiteId);
                                    if (fileInfo == null) {
                                        Log.e("ShakeItService", "background_pull_exchanged_media: can't get file info for file " + fileId + ", " + fileSiteId);
                                        continue;
                                    }
                                    // New records start at status 0 in storage type 0, with the
                                    // size from the server.
                                    file = new StoredFile(fileId, fileSiteId, 0, fileInfo.fileSize, 0, null, false, "image/jpeg");
                                }

                                // download exchanged media file
                                Log.d("ShakeItService", "external storage state: " + Environment.getExternalStorageState());
                                // Without mounted external storage the file is not fetched, but
                                // the loop goes on to the next triple.
                                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    try {
                                        downloadFile(file, fileInfo, null);
                                        Log.d("ShakeItService", "background_pull_exchanged_media: successful media download!");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            }
                            // notify listeners about exchanged media
                            result.setInteractions(files);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 34) {
                        // Audio message. The recorded file is deleted after sendAudioMessage
                        // returns, whatever its outcome; an exception skips the deletion.
                        long chatId = intent.getLongExtra("chatId", -1);
                        File file = (File) intent.getSerializableExtra("file");
                        boolean confirmationRequested = intent.getBooleanExtra("requestConfirmation", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendAudioMessage(chat, file, confirmationRequested);

                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        file.delete();
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 35) {
                        // Invitation by channel type and destination; on success both are returned
                        // to the subscriber.
                        int type = intent.getIntExtra("type", -1);
                        String destination = intent.getStringExtra("destination");
                        if (sendInvitation(type, destination)) {
                            result.setCode(type);
                            result.setTitle(destination);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 36) {
                        // Pulls look-around settings; the result is active only when they were
                        // both pulled and saved.
                        Log.d("ShakeItService", "BACKGROUND_TASK_PULL_LOOK_AROUND_SETTINGS started");
                        LookAroundSettings lookAroundSettings = pullLookAroundSettings();
                        if (lookAroundSettings != null && database.saveLookAroundSettings(lookAroundSettings)) {
                            result.setLookAroundSettings(lookAroundSettings);
                            result.setActive(true);
                            Log.d("ShakeItService", "successfully pulled look around settings!");
                        }

                    } else if (taskTypeId == 37) {
                        // Server update first. The local save follows only on success, and its own
                        // result does not affect the outcome.
                        Log.d("ShakeItService", "BACKGROUND_TASK_UPDATE_LOOK_AROUND_SETTINGS started");
                        LookAroundSettings lookAroundSettings = (LookAroundSettings) intent.getSerializableExtra("lookAroundSettings");
                        if (updateLookAroundSettings(lookAroundSettings)) {
                            database.saveLookAroundSettings(lookAroundSettings);
                            Log.d("ShakeItService", "Successful update of the look around settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 40) {
                        // Pulls one contact's notification settings and returns them once they are
                        // saved locally.
                        User user = (User) intent.getSerializableExtra("user");
                        ArrayList<ContactNotificationSettings> settings = pullContactNotificationSettings(user.getUserId(), user.getSiteId());
                        if (settings != null && database.saveContactNotificationSettings(settings, user.getUserId(), user.getSiteId())) {
                            Log.d("ShakeItService", "pulled contact notification settings ");
                            result.setContactNotificationSettings(settings);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 91) {
                        // Same for a group; the group arrives under the "user" key.
                        Group group = (Group) intent.getSerializableExtra("user");
                        ArrayList<ContactNotificationSettings> settings = pullGroupNotificationSettings(group.getGroupId(), group.getGroupSiteId());
                        if (settings != null && database.saveGroupNotificationSettings(settings, group.getGroupId(), group.getGroupSiteId())) {
                            Log.d("ShakeItService", "pulled group notification settings ");
                            result.setContactNotificationSettings(settings);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 93) {
                        // Handled by notifyIfEnabled: the local group settings are deleted and, if
                        // that succeeds, the passed settings are sent to the server. The result
                        // stays inactive.
                        Group group = (Group) intent.getSerializableExtra("group");
                        ContactNotificationSettings setting = (ContactNotificationSettings) intent.getSerializableExtra("group_notification_settings");
                        notifyIfEnabled(setting, group.getGroupId(), group.getGroupSiteId());

                    } else if (taskTypeId == 38) {
                        // The secret-picture request ProfileFragment sends; removing a contact is task 102.
                        User user = (User) intent.getSerializableExtra("user");
                        // Both the server request and the local record of the sent request must
                        // succeed; && skips the local insert when the server refused.
                        if (sendSexyRequest(user.getUserId(), user.getSiteId()) && database.insertSentSexyRequest(user))
                            result.setActive(true);

                    } else if (taskTypeId == 92) {
                        // Pushes the locally stored settings of one group to the server.
                        Group group = (Group) intent.getSerializableExtra("group");
                        ContactNotificationSettings settings = database.getGroupNotificationSettings(group.getGroupId(), group.getGroupSiteId());
                        if (updateGroupNotificationSettings(settings, group.getGroupId(), group.getGroupSiteId())) {
                            Log.d("ShakeItService", "Successful update of the group notification settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 41) {
                        // Replaces a contact's notification settings. Removal is attempted for
                        // every setting currently on the server, and a failed removal is only
                        // logged; then each new setting is added. The result is active only when
                        // every addition succeeded and the local save worked. With 3 new settings
                        // and only 2 added, nothing is saved locally.
                        User user = (User) intent.getSerializableExtra("user");
                        @SuppressWarnings("unchecked")
                        ArrayList<ContactNotificationSettings> newSettings = (ArrayList<ContactNotificationSettings>) intent.getSerializableExtra("contactNotificationSettings");

                        // remove the settings that are currently stored on the server
                        int removed = 0;
                        for (ContactNotificationSettings settings : pullContactNotificationSettings(user.getUserId(), user.getSiteId())) {
                            if (removeContactNotificationSettings(settings.getNotificationId(), settings.getNotificationSiteId())) {
                                Log.d("ShakeItService", "REMOVED contact notification settings with id: " + settings.getNotificationId() + " and siteId: " + settings.getNotificationSiteId());
                                removed++;
                                continue;
                            }
                            Log.e("ShakeItService", "Error removing contact notification settings with id: " + settings.getNotificationId() + " and siteId: " + settings.getNotificationSiteId());
                        }
                        if (removed > 0)
                            Log.d("ShakeItService", removed + " settings REMOVED");

                        // add the new settings
                        int added = 0;
                        for (ContactNotificationSettings settings : newSettings) {
                            if (addContactNotificationSettings(user.getUserId(), user.getSiteId(), settings)) {
                                Log.d("ShakeItService", "ADDED contact notification settings for user " + user.getUsername());
                                added++;
                            }
                        }
                        if (added == newSettings.size()) {
                            if (database.saveContactNotificationSettings(newSettings, user.getUserId(), user.getSiteId())) {
                                result.setActive(true);
                                Log.d("ShakeItService", added + " settings ADDED");
                            }
                        } else
                            Log.e("ShakeItService", "Error no settings added");

                    } else if (taskTypeId == 39) {
                        // Answers a secret-picture request. A refused reply fails the task;
                        // otherwise the incoming list is pulled again and the verdict is returned.
                        User user = (User) intent.getSerializableExtra("user");
                        boolean verdict = intent.getBooleanExtra("verdict", false);
                        if (!replyToSexyRequest(user.getUserId(), user.getSiteId(), verdict))
                            throw new Exception("replyToSexyRequest failed!");
                        pullIncomingSexyRequests();
                        result.setExtra(user);
                        result.setVerdict(verdict);
                        result.setActive(true);

                    } else if (taskTypeId == 42) {
                        // Marks a local chat read; nothing is sent to the server.
                        Long chatId = intent.getLongExtra("chat_id", -1);
                        if (database.markChatRead(chatId))
                            result.setActive(true);

                    } else if (taskTypeId == 43) {
                        // Read confirmation for a received message. The server returns the
                        // confirmation time; messages from that time on are pulled again, and the
                        // local flags of row "message_id" get count 2.
                        long messageId = intent.getLongExtra("messageId", -1);
                        int messageSiteId = intent.getIntExtra("messageSiteId", -1);
                        long pk = intent.getLongExtra("message_id", -1);
                        Chat chat = (Chat) intent.getSerializableExtra("chat");

                        Date confirmed = sendReadConfirmation(messageId, messageSiteId);
                        if (confirmed != null) {
                            result.setActive(true);
                            // A non-null start date makes synchronizeChatMessages skip the
                            // seen-timestamp sync and leave the stored chat start date untouched.
                            synchronizeChatMessages(chat, confirmed, Utils.createDefaultVisit(), true);
                            Visit v = database.getMessageFlags(pk);
                            if (v != null) {
                                v.setCount(2);
                                database.saveMessageFlags(v);
                            }
                        }

                    } else if (taskTypeId == 44) {
                        // Registration through the user service. On success the returned pair is
                        // stored as password (first) and username (second), with "registered" set.
                        // The own user is then fetched, optionally linked to the "facebookId"
                        // extra, given its avatar upload, and saved.
                        String phoneNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");
                        String displayName = intent.getStringExtra("displayName");
                        int gender = intent.getIntExtra("gender", 0);
                        Date birthday = (Date) intent.getSerializableExtra("birthdate");

                        Log.d("ShakeItService", "attempt account creation with following values " + phoneNumber + "    " +
                                displayName + "    " + gender + "    " + birthday.toString());

                        // Falls back to "en" when the default locale reports no language.
                        String language = Locale.getDefault().getLanguage();
                        if (language == null || language.isEmpty())
                            language = "en";
                        Log.d("ShakeItService", "attempt account creation: language = " + language);

                        String facebookId = intent.getStringExtra("facebookId");

                        Pair<String, String> pair = ServiceLocator.getUserService().createUserProfile(getApplicationContext(), authCode, displayName, gender, " ", birthday, phoneNumber, language, facebookId);

                        if (pair != null) {
                            appPreferences.put("username", pair.second);
                            appPreferences.put("password", pair.first);
                            appPreferences.put("registered", "true");

                            result.setActive(true);
                            Log.i("ShakeItService", "account creation success!");

                            String facebook_auth_token = intent.getStringExtra("facebookId");
                            Integer site_id = null;
                            // A non-null "facebookId" is checked with the server, and a returned
                            // site id of 0 or 11 lets the id be stored on the user.
                            if (facebook_auth_token != null) {
                                site_id = getFacebookId(facebook_auth_token);
                            }
                            Date serverTimestamp = pullTimestamp();
                            if (serverTimestamp != null) {
                                Log.d("ShakeItService", "Server timestamp: " + serverTimestamp.toString());
                            }
                            Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                            User user = getUser(ownId.first, ownId.second);
                            if(site_id != null && (site_id == 0 || site_id == 11)) {
                                user.setFacebookId(facebook_auth_token);
                                Log.i("ShakeItService", "Facebook Id " + facebook_auth_token + " added to user " + user.getUsername() + " with id " + user.getId() + " and site_id " + user.getSiteId());
                            }
                            String avatar = intent.getStringExtra("avatarPath");
                            boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);
                            // The local path becomes the avatar filename before the upload. An
                            // upload or avatar-change failure fails the task after the credentials
                            // were already stored.
                            if (avatar != null) {
                                File file = new File(avatar);
                                user.setAvatarFilename(avatar);
                                StoredFile storedFile = uploadFile(file, 1, "image/jpeg", null);
                                if (deleteFile)
                                    file.delete();
                                if (storedFile == null)
                                    throw new Exception("changeUserAvatar: error uploading the file to the server!");
                                if (!changeAvatar(storedFile.getRemoteId(), storedFile.getPosition()))
                                    throw new Exception("changeUserAvatar: cannot change avatar on the server!");
                            }
                            database.saveUser((IUser) user);

                        } else
                            Log.e("ShakeItService", "account creation failed!");

                    } else if (taskTypeId == 77) {
                        // Recovers an account with phone number and code. Credentials are stored
                        // as in task 44, and the own user is fetched and saved without an avatar
                        // or social id.
                        String mobileNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");
                        Pair<String, String> pair = recoverExistingAccount(authCode, mobileNumber);

                        if (pair != null) {
                            appPreferences.put("username", pair.second);
                            appPreferences.put("password", pair.first);
                            appPreferences.put("registered", "true");

                            result.setActive(true);

                            Log.i("ShakeItService", "account creation success!");

                            pullTimestamp();

                            Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                            User user = getUser(ownId.first, ownId.second);

                            database.saveUser((IUser)user);

                        }

                    } else if (taskTypeId == 78) {
                        // Same sequence as task 44, but the account is created through
                        // attemptAccountCreation and the "facebookId" extra is not part of the
                        // creation call.
                        String phoneNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");
                        String displayName = intent.getStringExtra("displayName");
                        int gender = intent.getIntExtra("gender", 0);
                        Date birthday = (Date) intent.getSerializableExtra("birthdate");

                        Log.d("ShakeItService", "attempt account creation with following values " + phoneNumber + "    " +
                                displayName + "    " + gender + "    " + birthday.toString());

                        String language = Locale.getDefault().getLanguage();
                        if (language == null || language.isEmpty())
                            language = "en";
                        Log.d("ShakeItService", "attempt account creation: language = " + language);

                        Pair<String, String> pair = attemptAccountCreation(authCode, displayName, gender, " ", birthday, phoneNumber, language);

                        if (pair != null) {
                            appPreferences.put("username", pair.second);
                            appPreferences.put("password", pair.first);
                            appPreferences.put("registered", "true");

                            result.setActive(true);
                            Log.i("ShakeItService", "account creation success!");

                            String facebook_auth_token = intent.getStringExtra("facebookId");
                            Integer site_id = null;
                            if (facebook_auth_token != null) {
                                site_id = getFacebookId(facebook_auth_token);
                            }
                            Date serverTimestamp = pullTimestamp();
                            if (serverTimestamp != null) {
                                Log.d("ShakeItService", "Server timestamp: " + serverTimestamp.toString());
                            }
                            Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                            User user = getUser(ownId.first, ownId.second);
                            if(site_id != null && (site_id == 0 || site_id == 11)) {
                                user.setFacebookId(facebook_auth_token);
                                Log.i("ShakeItService", "Facebook Id " + facebook_auth_token + " added to user " + user.getUsername() + " with id " + user.getId() + " and site_id " + user.getSiteId());
                            }
                            String avatar = intent.getStringExtra("avatarPath");
                            boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);
                            if (avatar != null) {
                                user.setAvatarFilename(avatar);
                                File file = new File(avatar);
                                StoredFile storedFile = uploadFile(file, 1, "image/jpeg", null);
                                if (deleteFile)
                                    file.delete();
                                if (storedFile == null)
                                    throw new Exception("changeUserAvatar: error uploading the file to the server!");
                                if (!changeAvatar(storedFile.getRemoteId(), storedFile.getPosition()))
                                    throw new Exception("changeUserAvatar: cannot change avatar on the server!");
                            }
                            database.saveUser((IUser) user);

                        } else
                            Log.e("ShakeItService", "account creation failed!");

                    } else if (taskTypeId == 45) {
                        // First registration step, which makes the server send the SMS code. On
                        // failure the intent is put into the result so the subscriber can retry
                        // with the same extras.
                        byte[] bytesAuthKeyEncrypted = intent.getByteArrayExtra("challenge");
                        byte[] bytesAuthKey = intent.getByteArrayExtra("response");
                        String mobileNumber = intent.getStringExtra("phoneNumber");
                        String token = intent.getStringExtra("token");
                        intent.getIntExtra("type", -1);

                        if (startAccountCreation(bytesAuthKeyEncrypted, bytesAuthKey, mobileNumber, token)) {
                            result.setActive(true);
                            Log.d("ShakeItService", "starting account creation (triggering SMS verification code) from the server success!");
                        } else {
                            result.setIntent(intent);
                            result.setActive(false);
                            Log.e("ShakeItService", "starting account creation (triggering SMS verification code) from the server failed!");
                        }

                    } else if (taskTypeId == 46) {
                        // Pulls shake settings; the result is active only when they were both
                        // pulled and saved.
                        ShakeSettings shakeSettings = pullShakeSettings();
                        if (shakeSettings != null && database.saveShakeSettings(shakeSettings)) {
                            result.setShakeSettings(shakeSettings);
                            result.setActive(true);

                            Log.d("ShakeItService", "Successful pulled the shake settings!");
                        }

                    } else if (taskTypeId == 47) {
                        // Server update and local save are both required for an active result.
                        ShakeSettings shakeSettings = (ShakeSettings) intent.getSerializableExtra("shakeSettings");
                        if (updateShakeSettings(shakeSettings) && database.saveShakeSettings(shakeSettings)) {
                            Log.d("ShakeItService", "Successful update of the shake settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 48) {
                        // Registers a purchase with its signature; 999 is the default add-on id.
                        int addonId = intent.getIntExtra("addonId", 999);
                        byte[] signature = intent.getByteArrayExtra("signature");

                        if (purchaseAddon(addonId, signature))
                            result.setActive(true);

                    } else if (taskTypeId == 49) {
                        // A message whose resend throws counts as already sent and the loop
                        // continues. For ids 5, 6 and 7 where 5 succeeds, 6 throws and 7 fails: 5
                        // gets score 0, 6 is skipped, and the task stops at 7 with an inactive
                        // result.
                        boolean success = true;
                        // resend all messages that could not be sent before; stop at the first one the server rejects
                        for (long item : database.getPendingMessageIds()) {
                            try {
                                if (resendMessage(item).isSuccess()) {
                                    Visit v = database.getMessageFlags(item);
                                    v.setScore(0);
                                    database.saveMessageFlags(v);
                                    continue;
                                }
                            } catch (Exception ex) {
                                Log.d("ShakeItService", "RESEND MESSAGE: Message with id " + String.valueOf(item) + " already sent");
                                continue;
                            }
                            success = false;
                            break;
                        }
                        if (success)
                            result.setActive(true);

                    } else if (taskTypeId == 52) {
                        // Reference message carrying the contact id pair and a text; the result is
                        // filled in only on success.
                        long chatId = intent.getLongExtra("chatId", -1);
                        long contactId = intent.getLongExtra("contactId", -1);
                        int contactSiteId = intent.getIntExtra("contactSiteId", -1);
                        String description = intent.getStringExtra("content");
                        boolean confirmationRequest = intent.getBooleanExtra("requestConfirmation", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendReferenceMessage(chat, contactId, contactSiteId, description, confirmationRequest);

                        if (resultMessage.isSuccess()) {
                            result.setResult(resultMessage);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 50) {
                        // Pulls the chat list and syncs every chat's messages.
                        if (synchronizeChats())
                            result.setActive(true);

                    } else if (taskTypeId == 51) {
                        // Refreshes every group chat from the server.
                        if (synchronizeGroups())
                            result.setActive(true);

                    } else if (taskTypeId == 53) {
                        // mode 2: public moments, 1: own moments, 0: friends' moments, 3: nothing to do
                        int mode = intent.getIntExtra("mode", -1);
                        int page = intent.getIntExtra("page", -1);
                        Long userId = intent.getLongExtra("userId", -1);
                        Integer siteId = intent.getIntExtra("siteId", -1);
                        // For mode 2 the user ids become null, so the public space is pulled. The
                        // end date comes from the page date source for the given page number, and
                        // falls back to the overall date when the page lookup throws
                        // PageException.
                        if (mode != 3) {
                            if (mode == 2) {
                                siteId = null;
                                userId = null;
                            }
                            Date endDate = null;
                            PageDateSource pageDateSource = ServiceLocator.getPageDateSource();
                            try {
                                if (mode == 2)
                                    endDate = pageDateSource.getOldestPageDate(getApplicationContext(), page);
                                else if (mode == 1)
                                    endDate = pageDateSource.getLatestPageDate(getApplicationContext(), page);
                                else if (mode == 0)
                                    endDate = pageDateSource.getNewestPageDate(getApplicationContext(), page);
                            } catch (PageException ex) {
                                ex.printStackTrace();
                                if (mode == 2)
                                    endDate = pageDateSource.getOldestDate(getApplicationContext());
                                else if (mode == 1)
                                    endDate = pageDateSource.getLatestDate(getApplicationContext());
                                else if (mode == 0)
                                    endDate = pageDateSource.getNewestDate(getApplicationContext());
                                else
                                    endDate = null;
                            }
                            // The count preference is a Long truncated to int. Because a count is
                            // passed on, synchronizeBasicMoments asks the server for a start date
                            // again and replaces the startDate computed here.
                            int count = appPreferences.getLong("moments_reload_count").intValue();
                            Date startDate = pullStartDateMoment(userId, siteId, endDate, count);
                            Log.d("ShakeItService", "BACKGROUND_TASK_PULL_MOMENTS: syncing in mode " + mode + " from "
                                    + (startDate != null ? startDate.toString() : "(null)") + " to  "
                                    + (endDate != null ? endDate.toString() : "(null)") + ", count = " + String.valueOf(count));
                            if (mode == 2)
                                synchronizePublicMoments(startDate, endDate, Integer.valueOf(count));
                            else if (mode == 1)
                                synchronizeOwnMoments(startDate, endDate, Integer.valueOf(count));
                            else if (mode == 0)
                                synchronizeAllFriendsMoments(startDate, endDate, Integer.valueOf(count));
                        }

                    } else if (taskTypeId == 56) {
                        // Pulls moments newer than the stored ones. Mode 3 resyncs every user with
                        // stored moments, without date limits. Otherwise -1 ids become null, and
                        // the start date is the later of the server's start date and the youngest
                        // stored moment. With no stored moment, the server's date is used even if
                        // it is null.
                        int mode = intent.getIntExtra("mode", -1);
                        Long userId = intent.getLongExtra("userId", -1);
                        Integer siteId = intent.getIntExtra("siteId", -1);
                        if (mode == 3) {
                            for (Pair<Long, Integer> ids : database.getMomentUserIds()) {
                                synchronizeFriendMoments(ids.first, ids.second, null, null, null);
                            }
                        } else {
                            Long momentUserId = userId.longValue() == -1 ? null : userId;
                            Integer momentSiteId = siteId.intValue() == -1 ? null : siteId;
                            int count = appPreferences.getLong("moments_reload_count").intValue();
                            Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                            Date startDate = pullStartDateMoment(momentUserId, momentSiteId, null, count);
                            Log.d("ShakeItService", "pull new moments: startDateFromServer = " + (startDate == null ? "(null)" : startDate.toString()));

                            Cursor cursor;
                            if (mode == 2)
                                cursor = database.getMoments(1);
                            else if (mode == 1)
                                cursor = database.getUserMomentFeed(ownId.first, ownId.second, 1);
                            else if (mode == 0)
                                cursor = database.getContactMomentFeed(ownId.first, ownId.second, 1);
                            else
                                cursor = null;

                            Date youngestMoment;
                            if (cursor != null && cursor.moveToFirst()) {
                                // Stored timestamps are in seconds, so they are scaled by 1000;
                                // 1,700,000,000 becomes 1,700,000,000,000 ms.
                                youngestMoment = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000L);
                                Log.d("ShakeItService", "pull new moments: youngest moment timestamp = " + youngestMoment.toString());
                            } else
                                youngestMoment = null;
                            if (cursor != null)
                                cursor.close();

                            // Example: a server start of 10:00 and a youngest stored moment at
                            // 11:00 give 11:00. Only newer moments are requested, with no end date
                            // and no count.
                            if (youngestMoment == null) {
                                Log.d("ShakeItService", "pull new moments: there is no youngest moment.");
                            } else if (startDate == null) {
                                Log.d("ShakeItService", "pull new moments: startDateFromServer was null, using youngestMoment as startDate");
                                startDate = youngestMoment;
                            } else if (youngestMoment.after(startDate)) {
                                Log.d("ShakeItService", "pull new moments: youngestMoment is after startDateFromServer, using youngestMoment as startDate");
                                startDate = youngestMoment;
                            } else {
                                Log.d("ShakeItService", "pull new moments: youngestMoment is before startDateFromServer, using startDateFromServer as startDate");
                            }
                            Log.d("ShakeItService", "pull new moments: syncing in mode " + mode + " from "
                                    + (startDate != null ? startDate.toString() : "(null)") + " to  " + "(null)");
                            if (mode == 2)
                                synchronizePublicMoments(startDate, null, null);
                            else if (mode == 1)
                                synchronizeOwnMoments(startDate, null, null);
                            else if (mode == 0)
                                synchronizeAllFriendsMoments(startDate, null, null);
                        }

                    } else if (taskTypeId == 94) {
                        // nothing to do

                    } else if (taskTypeId == 74) {
                        // Loads the contacts through the user service and stores the ones not yet
                        // known.
                        syncContacts();

                    } else if (taskTypeId == 54) {
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);
                        int requestCode = intent.getIntExtra("type", -1);

                        // Opens a chat with a user; the "type" extra is passed as the third
                        // argument.
                        if (openChat(userId, siteId, requestCode))
                            result.setActive(true);

                    } else if (taskTypeId == 55) {
                        // Pull-and-replace of incoming shake requests.
                        if (pullAndStoreShakeRequests())
                            result.setActive(true);

                    } else if (taskTypeId == 57) {
                        // Pull-and-replace of incoming look-around requests.
                        if (pullAndStoreLookAroundRequests())
                            result.setActive(true);

                    } else if (taskTypeId == 58) {
                        // Pull-and-replace of incoming secret-picture requests.
                        if (pullIncomingSexyRequests())
                            result.setActive(true);

                    } else if (taskTypeId == 59) {
                        User user = (User) intent.getSerializableExtra("user");
                        String requestMessage = intent.getStringExtra("message");

                        // Look-around chat request; active when the server accepts it.
                        if (sendShakeRequest2(user.getUserId(), user.getSiteId(), requestMessage))
                            result.setActive(true);

                    } else if (taskTypeId == 60) {
                        // Answer to a look-around request. It works like task 10 but gets a
                        // boolean server reply, and the toast flag goes to the "ShakeIt"
                        // preferences file instead of the default one.
                        User user = (User) intent.getSerializableExtra("user");
                        String text = intent.getStringExtra("message");
                        int choice = intent.getIntExtra("verdict", 0);

                        if (!replyToLookAroundRequest(user.getUserId(), user.getSiteId(), choice))
                            throw new Exception("replyToLookAroundRequest failed!");
                        pullAndStoreLookAroundRequests();

                        // Build New Chat Object if User Accepted the request
                        if (choice == LookAroundReplyFragment.acceptAction) {
                            Chat chat = new Chat(0, user.getUserId(), user.getSiteId());
                            ArrayList<Chat> col = new ArrayList<>();
                            col.add(chat);
                            database.saveChats(col);
                            // Enable Pending Toast for user
                            getSharedPreferences("ShakeIt", Context.MODE_PRIVATE).edit().putBoolean("showNewMessageToast", true).commit();
                        }
                        result.setExtra(user);
                        if (text != null)
                            result.setTitle(text);
                        result.setCode(choice);
                        result.setActive(true);

                    } else if (taskTypeId == 61) {
                        // Pulls the chat list, stores it and refreshes every chat with its
                        // messages.
                        if (pullAndStoreOpenChats())
                            result.setActive(true);

                    } else if (taskTypeId == 64) {
                        // Pulls and stores the blocked users.
                        ArrayList<Pair<Long, Integer>> blockedUsers = pullBlockedUsers();
                        if (blockedUsers != null && database.saveBlockedUsers(blockedUsers))
                            result.setActive(true);

                    } else if (taskTypeId == 65) {
                        // Unblocks a user. The user's contact flag is set to false locally before
                        // any check. Then, for valid ids with stored settings, the lock is
                        // cleared, sent to the server, saved locally, and the blocked list is
                        // pulled again.
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);
                        database.setUserContactBySite(false, userId, siteId);
                        ContactSettings contactSettings = database.getContactSettings(userId, siteId, "contact_setting");
                        if (userId != -1 && siteId != -1 && contactSettings != null) {
                            contactSettings.setContactLocked(false);
                            if (updateContactSettings(userId, siteId, contactSettings)
                                    && database.saveContactSettings(userId, siteId, contactSettings, "contact_setting")) {
                                ArrayList<Pair<Long, Integer>> blockedUsers = pullBlockedUsers();
                                if (blockedUsers != null && database.saveBlockedUsers(blockedUsers))
                                    result.setActive(true);
                            }
                        }

                    } else if (taskTypeId == 66) {
                        // Pulls both settings records for every contact.
                        if (pullContactSettings())
                            result.setActive(true);

                    } else if (taskTypeId == 67) {
                        // Pulls and stores the notification settings.
                        NotificationSettings notificationSettings = pullNotificationSettings();
                        if (notificationSettings != null && database.saveNotificationSettings(notificationSettings))
                            result.setActive(true);

                    } else if (taskTypeId == 68) {
                        // Only logs; the result stays inactive.
                        Log.e("Debug", "ShakeItService BACKGROUND_TASK_REMOVE_CHAT");

                    } else if (taskTypeId == 69) {
                        // Downloads a profile picture's file when it is not complete. The first
                        // column of the lookup is the file-store row id, or -1 when there is none.
                        // The result is active even when the download fails.
                        long pictureId = intent.getLongExtra("pictureId", -1);
                        Cursor cursor = database.getProfilePictureFile(pictureId);
                        long rowId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
                        cursor.close();
                        StoredFile storedFile = database.getFileById(rowId);
                        if (storedFile.getStatus() == 100) {
                            Log.d("ShakeItService", "Download File: File fully downloaded, not downloading again! ");
                        } else {
                            Log.d("ShakeItService", "Download File: file not fully downloaded yet - starting download: ");
                            if (downloadFile(storedFile, null, null) == null)
                                Log.e("ShakeItService", "Download File: Error downloading a file");
                        }
                        result.setActive(true);

                    } else if (taskTypeId == 95) {
                        // Same check and download for a file given by its remote id pair.
                        long fileId = intent.getLongExtra("fileId", -1);
                        int fileSiteId = intent.getIntExtra("fileSiteId", -1);
                        long rowId = database.getFileStoreId(fileId, fileSiteId);
                        StoredFile storedFile = database.getFileById(rowId);
                        if (storedFile.getStatus() == 100) {
                            Log.d("ShakeItService", "Download File: File fully downloaded, not downloading again! ");
                        } else {
                            Log.d("ShakeItService", "Download File: file not fully downloaded yet - starting download: ");
                            if (downloadFile(storedFile, null, null) == null)
                                Log.e("ShakeItService", "Download File: Error downloading a file");
                        }
                        result.setActive(true);

                    } else if (taskTypeId == 96) {
                        // Same for a list of id pairs; complete files are skipped.
                        @SuppressWarnings("unchecked")
                        ArrayList<Pair<Long, Integer>> fileIds = (ArrayList<Pair<Long, Integer>>) intent.getSerializableExtra("fileIds");
                        for (Pair<Long, Integer> ids : fileIds) {
                            long fileId = ids.first;
                            int fileSiteId = ids.second;
                            long rowId = database.getFileStoreId(fileId, fileSiteId);
                            StoredFile storedFile = database.getFileById(rowId);
                            if (storedFile.getStatus() == 100) {
                                Log.d("ShakeItService", "Download File: File fully downloaded, not downloading again! ");
                                continue;
                            }
                            Log.d("ShakeItService", "Download File: file not fully downloaded yet - starting download: ");
                            if (downloadFile(storedFile, null, null) == null)
                                Log.e("ShakeItService", "Download File: Error downloading a file");
                        }
                        result.setActive(true);

                    } else if (taskTypeId == 70) {
                        // Deletes a picture on the server only; nothing local changes here.
                        long fileId = intent.getLongExtra("fileId", -1);
                        int fileSiteId = intent.getIntExtra("fileSiteId", -1);
                        if (deletePicture(fileId, fileSiteId))
                            result.setActive(true);

                    } else if (taskTypeId == 71) {
                        // Stops the contact sync of SyncService.
                        ServiceLocator.getSyncService().stopContactSync(getApplicationContext());
                        result.setActive(true);

                    } else if (taskTypeId == 73) {
                        // Same steps as task 27.
                        long id = intent.getLongExtra("momentId", 0);
                        int siteId = intent.getIntExtra("momentSiteId", 0);
                        long pk = intent.getLongExtra("moment_id", -1);

                        if (deleteMoment(id, siteId)) {
                            database.deleteMoment(pk);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 75) {
                        // Pushes the local chat settings to the server.
                        if (updateChatSettings(database.getChatSettings()))
                            result.setActive(true);

                    } else if (taskTypeId == 81) {
                        // Pulls the chat settings and stores them; a failed pull passes null to
                        // saveChatSettings.
                        DisplayOptions displayOptions = pullChatSettings();
                        if (database.saveChatSettings(displayOptions))
                            result.setActive(true);

                    } else if (taskTypeId == 79) {
                        // Edits a moment's text on the server, then on the local row.
                        long id = intent.getLongExtra("momentId", 0);
                        int siteId = intent.getIntExtra("momentSiteId", 0);
                        long pk = intent.getLongExtra("moment_id", -1);
                        String content = intent.getStringExtra("content");

                        if (updateMoment(id, siteId, content) && database.setMomentContent(pk, content))
                            result.setActive(true);

                    } else if (taskTypeId == 98) {
                        // Contact sync guarded by the shared isSyncRunning flag and skipped while
                        // that flag is set. It updates message states, reads phone contacts and
                        // starts SyncService, then clears the flag. A missing contacts permission
                        // is requested through the current activity.
                        Preferences preferences = ServiceLocator.getPreferences(getApplicationContext());
                        try {
                            if (!preferences.isSyncRunning()) {
                                MessageStore messageStore = ServiceLocator.getMessageStore();
                                preferences.setSyncRunning(true);
                                messageStore.updateChatMessageStates(getApplicationContext());
                                ServiceLocator.getPhoneContactProvider().requestContacts(getApplicationContext(), null);
                                ServiceLocator.getSyncService().startContactSync(getApplicationContext(), null);
                                preferences.setSyncRunning(false);
                            }
                        } catch (MissingContactsPermissionException ex) {
                            ex.printStackTrace();
                            PermissionHelper.requestPermission(Defaults.PermissionGroups.CONTACTS, MainActivity.currentActivity, MainActivity.currentActivity, false);
                        } catch (Exception ex) {
                            preferences.setSyncRunning(false);
                            ex.printStackTrace();
                        }

                    } else if (taskTypeId == 83) {
                        // position updates may be toggled at most once every two hours
                        Long lastUpdate = appPreferences.getLong("updatePositionTime");
                        boolean canUpdatePosition = appPreferences.getBoolean("canUpdatePosition");
                        boolean fromSettings = intent.getBooleanExtra("isFromSettings", false);
                        // 7,200,000 ms is two hours. While position updates are enabled and were
                        // stamped within that time, the request is refused. Otherwise a request
                        // from elsewhere toggles the flag, stamping the time when turning it on; a
                        // request from settings while enabled only re-stamps the time. Example:
                        // enabled, stamped three hours ago, not from settings: the flag turns off
                        // and the result is active.
                        if (System.currentTimeMillis() - lastUpdate <= 7200000L && canUpdatePosition) {
                            result.setActive(false);
                        } else {
                            if (!fromSettings) {
                                if (!canUpdatePosition)
                                    appPreferences.put("updatePositionTime", Long.valueOf(System.currentTimeMillis()));
                                appPreferences.put("canUpdatePosition", Boolean.valueOf(!canUpdatePosition));
                            } else if (canUpdatePosition) {
                                appPreferences.put("updatePositionTime", Long.valueOf(System.currentTimeMillis()));
                            }
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 84) {
                        Counters c = pullUsageStatistics();
                        if (c != null) {
                            // Usage counters are copied into preferences in the order the server
                            // sends them. A failed pull leaves the previous values and reports
                            // inactive.
                            appPreferences.put("numberOfContacts", Integer.valueOf(c.getShakeCount()));
                            appPreferences.put("totalDataTransferred", Integer.valueOf(c.getMatchCount()));
                            appPreferences.put("dataTransferredThisMonth", Integer.valueOf(c.getLikeCount()));
                            appPreferences.put("numberOfChats", Integer.valueOf(c.getViewCount()));
                            appPreferences.put("numberOfPictures", Integer.valueOf(c.getMessageCount()));
                            appPreferences.put("storageSpace", Integer.valueOf(c.getVisitCount()));
                            appPreferences.put("numberOfSentMessages", Integer.valueOf(c.getPhotoCount()));
                            appPreferences.put("numberOfShakenPeople", Integer.valueOf(c.getBlockCount()));
                            appPreferences.put("numberOfSentPictures", Integer.valueOf(c.getReportCount()));
                            appPreferences.put("numberOfSentContacts", Integer.valueOf(c.getFriendCount()));
                            appPreferences.put("numberOfSentRequests", Integer.valueOf(c.getContactCount()));
                            appPreferences.put("numberOfObtainedRequests", Integer.valueOf(c.getFavoriteCount()));
                            appPreferences.put("numberOfCreatedDiaryEntries", Integer.valueOf(c.getCommentCount()));
                            appPreferences.put("numberOfCreatedDiaryComments", Integer.valueOf(c.getNoteCount()));
                            appPreferences.put("numberOfObtainedLikes", Integer.valueOf(c.getSharedCount()));
                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 85) {
                        // Likes a picture on the server, then marks local row "pictureIdPk" as
                        // liked.
                        long pId = intent.getLongExtra("pictureIdPk", 0);
                        long pictureId = intent.getLongExtra("pictureId", 0);
                        int pictureSiteId = intent.getIntExtra("pictureSiteId", 0);

                        if (createLikePicture(pictureId, pictureSiteId)) {
                            database.likeProfilePicture(pId);
                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 86) {
                        // Reverse of task 85: server unlike first, then the local row.
                        long pId = intent.getLongExtra("pictureIdPk", 0);
                        long pictureId = intent.getLongExtra("pictureId", 0);
                        int pictureSiteId = intent.getIntExtra("pictureSiteId", 0);

                        if (deleteLikePicture(pictureId, pictureSiteId)) {
                            database.unlikeProfilePicture(pId);
                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 87) {
                        // Checks the link between the old and the new number; the old number is
                        // passed first.
                        String phoneNumberAuthenticated = intent.getStringExtra("telephoneNumber");
                        String phoneNumberVerified = intent.getStringExtra("oldTelephoneNumber");

                        if (checkContactLink(phoneNumberVerified, phoneNumberAuthenticated))
                            result.setActive(true);
                        else
                            result.setActive(false);

                    } else if (taskTypeId == 88) {
                        String phoneNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");

                        // Checks the pairing status for a phone number and code.
                        if (checkContactPairStatus(phoneNumber, authCode))
                            result.setActive(true);
                        else
                            result.setActive(false);

                    } else if (taskTypeId == 89) {
                        // When the server call succeeds, all local app data is wiped. Below API 19
                        // the app clears its data and default preferences itself and then exits,
                        // so no result is posted on that path.
                        if (clearLikePictures()) {
                            /* wipe all local application data */
                            if (19 <= Build.VERSION.SDK_INT) {
                                ((ActivityManager) ShakeItService.this.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                            }
                            else {
                                ShakeItApplication.getInstance().clearAppData();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.clear();
                                editor.commit();
                                System.exit(1);
                            }

                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 90) {
                        // Second variant of the first registration step; unlike task 45, no intent
                        // is returned on failure.
                        byte[] rawBytesAesEncrypted = intent.getByteArrayExtra("challenge");
                        byte[] rawBytesRsaKey = intent.getByteArrayExtra("response");
                        String mobileNumber = intent.getStringExtra("phoneNumber");
                        String token = intent.getStringExtra("token");

                        if (startAccountCreation2(rawBytesAesEncrypted, rawBytesRsaKey, mobileNumber, token)) {
                            result.setActive(true);
                            Log.d("ShakeItService", "starting account creation (triggering SMS verification code) from the server success!");
                        } else {
                            Log.e("ShakeItService", "starting account creation (triggering SMS verification code) from the server failed!");
                        }

                    } else if (taskTypeId == 97) {
                        // Active when the number is not registered yet. An exception gives an
                        // inactive result, the same as a registered number.
                        String phoneNumber = intent.getStringExtra("phoneNumber");

                        try {
                            result.setActive(!checkRegistered(phoneNumber));
                        } catch (Exception ex) {
                            result.setActive(false);
                        }

                    } else if (taskTypeId == 101) {
                        // Local cleanup; active when the database reports success.
                        if (database.cleanUp())
                            result.setActive(true);

                    } else if (taskTypeId == 102) {
                        // Removes a contact on the server and then locally; && skips the local
                        // removal when the server refused.
                        long userId = intent.getLongExtra("user_id", 0);
                        int userSiteId = intent.getIntExtra("user_site_id", 0);
                        if (removeContact(userId, userSiteId) && database.removeContact(userId, userSiteId))
                            result.setActive(true);
                        else
                            result.setActive(false);

                    } else if (taskTypeId == 103) {
                        // Roster sync. Its exceptions are only printed, and the result stays
                        // inactive.
                        try {
                            syncRoster();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (taskTypeId == 104) {
                        // Refreshes one group with its members and avatars; the result stays
                        // inactive.
                        long groupId = intent.getLongExtra("groupId", 0);
                        int groupSiteId = intent.getIntExtra("groupSiteId", 0);
                        try {
                            refreshGroup(groupId, groupSiteId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // Returning null means onPostExecute posts nothing, but it still pops a
                        // start id and releases the lock.
                        Log.w("ShakeItService", "unknown taskId: " + taskTypeId);
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result.setActive(true);
                    result.setError(ex);
                }
                return result;
            }

            // Exceptions propagate to task 97, which treats them like a registered number.
            private boolean checkRegistered(String mobileNumber) throws Exception {
                return apiClient.checkRegistration(mobileNumber);
            }

            // Runs after doInBackground: posts a non-null result, pops the oldest start id and
            // asks the service to stop with it. The finally block releases the wake lock even if
            // posting or popping throws.
            @Override
            protected void onPostExecute(TaskResult result) {
                try {
                    if (result != null) {
                        EventBus.getDefault().post(result);
                    }
                    int startId = pendingIds.removeFirst();
                    stopSelf(startId);
                } finally {
                    Log.d("ShakeItService", "onStartCommand: releasing wakelock");
                    wakeLock.release();
                }
            }

            // Cancellation path: the result is marked done before it is posted, and the same pop,
            // stop and release follow.
            @Override
            protected void onCancelled(TaskResult result)
            {
                try
                {
                    if (result != null) {
                        result.setDone(true);
                        EventBus.getDefault().post(result);
                    }
                    int startId = pendingIds.removeFirst();
                    stopSelf(startId);
                }
                finally
                {
                    Log.d("ShakeItService", "onStartCommand: releasing wakelock");
                    wakeLock.release();
                }
            }
        };

        if (!executeTask(task, new Intent[]{intent})) {
            // A task that never ran pops one start id and drops its lock here.
            try {
                stopSelf(pendingIds.removeFirst());
            } finally {
                wakeLock.release();
            }
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Deletes the locally stored notification settings of a group and, only when that delete
     * reports success, sends currSettings to the server. Server errors are printed and nothing is
     * returned.
     */
    private void notifyIfEnabled(ContactNotificationSettings currSettings, long groupId, int groupSiteId) {

        boolean x = database.deleteGroupNotificationSettings(currSettings, groupId, groupSiteId);

        if(x) {
            try {
                apiClient.updateGroupNotificationSettings(groupId, groupSiteId, currSettings);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends a stored message according to its content type, with the timestamp reset to now.
     * Text (0) is removed and sent as a new message. Type 1 is sent again as the same object. File
     * messages lose their attachment, file record and message row and are sent anew from the
     * file-store copy. Other content types return null.
     */
    protected ShakeItResult resendMessage(long msgId) throws Exception {

        ShakeItResult result = null;
        Message msg = database.getMessage(msgId);
        if (msg == null)
            throw new Exception("resendMessage: message with message_id " + msgId + " not found in DB");

        Visit msgFlags = database.getMessageFlags(msgId);
        Attachment attachment = database.getAttachment(msg);

        Chat chat = database.getChatByMessageId(msgId);
        if (chat == null)
            throw new Exception("resendMessage: can't find chat associated with message " + msgId);

        msg.setTimestamp(new Date());
        // A flags count of 1 selects the confirmation path again for the new send.
        boolean isBroadcast = (msgFlags != null) && (msgFlags.getCount() == 1);

        if ((msg.getContentType() == 0) || (msg.getContentType() == 1)) {

            if (msg.getContentType() == 0) {
                // the old message entry is removed, the text goes out as a new message
                database.deleteMessage(msgId);

                // The content is decoded as UTF-8 and encoded again by sendTextMessage.
                String messageText = new String(msg.getContent(), Charset.forName("UTF-8"));
                result = sendTextMessage(chat, messageText, isBroadcast);
            } else if (msg.getContentType() == 1) {
                result = sendMessage(chat, msg, isBroadcast);
            } else {   // unknown message type
                throw new Exception("resend: Internal error: unknown message content type " + msg.getContentType());
            }

        } else if ((msg.getContentType() == 3)
                || (msg.getContentType() == 5)
                || (msg.getContentType() == 2)
                || (msg.getContentType() == 4)
                || (msg.getContentType() == 8)) {

            if (attachment == null)
                throw new Exception("resendMessage: attachment record for message " + msgId + " not found");

            // The path is resolved from the record before the record is deleted; the file on disk
            // stays and is uploaded again.
            StoredFile file = attachment.getFile();
            database.deleteAttachment(attachment);
            File fileToSend = new File(file.getFullPath(this));
            database.deleteFileStore(file);
            database.deleteMessage(msgId);

            if (msg.getContentType() == 3) {
                // A resent picture goes out with an empty caption; its thumbnail is rebuilt from
                // the file.
                result = sendPictureMessage(chat, fileToSend, isBroadcast, "");
            } else if ((msg.getContentType() == 5)
                    || (msg.getContentType() == 8)) {

                // Generic files (5) and audio files (8) both go through sendFileMessage, which
                // picks the type again from the stored MIME type.
                result = sendFileMessage(chat, fileToSend, file.getContentType(), isBroadcast);
            } else if (msg.getContentType() == 2) {
                result = sendAudioMessage(chat, fileToSend, isBroadcast);
            } else if (msg.getContentType() == 4) {
                // Video (4) also goes through sendFileMessage, using the stored MIME type.
                result = sendFileMessage(chat, fileToSend, file.getContentType(), isBroadcast);
            } else {
                throw new Exception("resend: Internal error: unknown message content type " + msg.getContentType());
            }
        }
        return result;
    }


    /**
     * Pulls the pictures of one kind for a user, makes sure each has a file record, saves both,
     * then downloads every file not yet complete. Returns true when the pictures were saved, even
     * if downloads failed. A failed file-store save throws, and so can downloadFile.
     */
    protected boolean synchronizeProfilePictures(final Long userId, final Integer siteId, final int pictureType)
            throws Exception {

        boolean result = false;

        ArrayList<Triple<Picture, Long, Integer>> pullRes = pullPictures(userId, siteId, pictureType);
        if (pullRes != null) {
            ArrayList<StoredFile> newStores = new ArrayList<StoredFile>();
            ArrayList<Picture> newPictures = new ArrayList<Picture>();

            // We have to make sure we don't insert two FileStore entries for the same file
            HashMap<String, StoredFile> insertedFileStores = new HashMap<>();

            for (Triple<Picture, Long, Integer> entry : pullRes) {

                // Key built from remote id and site id, for example "42-1". A second picture with
                // the same pair reuses the record created for the first.
                String insertMapKey = String.valueOf(entry.second) + "-" + String.valueOf(entry.third);

                StoredFile existingFS = database.getFileByFileId(entry.second, entry.third);
                if (existingFS == null) {
                    if (insertedFileStores.containsKey(insertMapKey))
                        existingFS = insertedFileStores.get(insertMapKey);
                    else {
                        // New records have unknown size (0), storage type 1 and status 0, so the
                        // download loop below fetches them.
                        existingFS = new StoredFile(entry.second, entry.third, 0, 0L, 1, null, false, "image/jpeg");
                        insertedFileStores.put(insertMapKey, existingFS);
                    }
                }

                Picture ppic = entry.first;
                ppic.setFile(existingFS);
                // A stored record is listed once per picture, so the same record can appear more
                // than once in newStores.
                newStores.add(existingFS);
                newPictures.add(ppic);
            }

            if (!( database.saveFileStores(newStores))) {
                throw new Exception("synchronizeProfilePictures: pull profile pictures: cannot update the file store table!");
            }
            if (database.saveProfilePictures(userId, siteId, pictureType, newPictures)) {
                for (Picture pp : newPictures) {
                    // Status 100 means complete; any other value triggers a download using the
                    // server's file info.
                    if (pp.getFile().getStatus() != 100) {
                        Log.d("ShakeItService", "synchronizeProfilePictures: Profile picture not fully downloaded yet - starting download: " + pp.toString());
                        File outFile = downloadFile(pp.getFile(), null, null);

                        if (outFile == null) {
                            Log.e("ShakeItService", "synchronizeProfilePictures: Error downloading a profile picture");
                        }
                    } else {
                        Log.d("ShakeItService", "synchronizeProfilePictures: Profile picture fully downloaded, not downloading again! " + pp.toString());
                    }
                }
                result = true;
            } else {
                Log.e("ShakeItService", "synchronizeProfilePictures: Error during db.updateProfilePictures!");
            }
        } else
            Log.e("ShakeItService", "synchronizeProfilePictures: pullPictures failed!");

        return result;
    }

    // same as synchronizeProfilePictures but it deletes no longer existing pictures
    protected boolean synchronizeProfilePicturesVerified(final Long userId, final Integer siteId, final int pictureType)
    throws Exception{
        boolean result = false;

        ArrayList<Triple<Picture, Long, Integer>> pullRes = pullPictures(userId, siteId, pictureType);
        if (pullRes != null) {
            ArrayList<StoredFile> newStores = new ArrayList<StoredFile>();
            ArrayList<Picture> newPictures = new ArrayList<Picture>();

            // We have to make sure we don't insert two FileStore entries for the same file
            HashMap<String, StoredFile> insertedFileStores = new HashMap<>();

            for (Triple<Picture, Long, Integer> entry : pullRes) {

                String insertMapKey = String.valueOf(entry.second) + "-" + String.valueOf(entry.third);

                StoredFile existingFS = database.getFileByFileId(entry.second, entry.third);
                if (existingFS == null) {
                    if (insertedFileStores.containsKey(insertMapKey))
                        existingFS = insertedFileStores.get(insertMapKey);
                    else {
                        existingFS = new StoredFile(entry.second, entry.third, 0, 0L, 1, null, false, "image/jpeg");
                        insertedFileStores.put(insertMapKey, existingFS);
                    }
                }

                Picture ppic = entry.first;
                ppic.setFile(existingFS);
                newStores.add(existingFS);
                newPictures.add(ppic);
            }

            if (!( database.saveFileStores(newStores))) {
                throw new Exception("synchronizeProfilePictures: pull profile pictures: cannot update the file store table!");
            }
            // Instead of downloading, pictures missing from this pull are deleted; the result is
            // true only when both the save and the delete succeed.
            if (database.saveProfilePictures(userId, siteId, pictureType, newPictures)) {
                if(database.deleteUnusedProfilePictures(userId,siteId,pictureType,newPictures)) {
                    result = true;
                }

            } else {
                Log.e("ShakeItService", "synchronizeProfilePictures: Error during db.updateProfilePictures!");
            }
        } else
            Log.e("ShakeItService", "synchronizeProfilePictures: pullPictures failed!");

        return result;
    }
    // We'll return a binder to provide access for other activities to the service
    @Override
    public IBinder onBind(Intent arg0) {
        Log.d("ShakeItService", "ShakeItService onBind: a new client attached");
        return binder;
    }


    /**
     * Uses executeOnExecutor with AsyncTask.executor where it exists, Honeycomb and later, and
     * plain execute before that. If submission throws, the exception is logged, the task never
     * runs and false is returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> boolean executeTask(final AsyncTask<T, ?, ?> task, final T... params) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.executor, params);
            else
                task.execute(params);
            return true;
        } catch (Exception e) {
            Log.d("ShakeItService", "pool overload task ignored " + e); /* Thrown by Executor in case of thread pool overloading */
            return false;
        }
    }

    /**
     * Three outcomes: the server's true or false, or null when the call threw, which callers can
     * tell apart from false.
     */
    public Boolean attemptLogin() {
        Boolean result = false;
        try {
            result = apiClient.login();
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during attemptLogin");
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Null when the server call fails; downloadFile and the avatar fetchers treat null as a reason
     * not to download.
     */
    public FileInfo getFileInfo(long fileId, int fileSiteId) {
        FileInfo result = null;

        try {
            result = apiClient.fetchFileInfo(fileId, fileSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during getFileInfo");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * One chunk of a remote file, or null on failure, which makes downloadFile abort.
     */
    public byte[] getPartOfFile(long fileId, int fileSiteId, int chunkNr) {
        byte[] result = null;

        try {
            result = apiClient.fetchFilePart(fileId, fileSiteId, chunkNr);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during getPartOfFile");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null when the call fails; callers then report failure.
     */
    public ArrayList<Chat> pullOpenChats() {
        ArrayList<Chat> result = null;

        try {
            result = apiClient.fetchChats();
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullOpenChats");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * False on an exception as well as on refusal.
     */
    public boolean addNotificationToken(String token) {
        boolean result = false;

        try {
            result = apiClient.registerNotificationToken(token);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during addNotificationToken");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Makes contact.getAvatarFilename point at a complete local copy of the avatar. A missing
     * filename is taken from the stored user. If the avatar ids are set and the id is nonzero, the
     * server's file info is fetched; a local file whose length equals the server size is kept,
     * otherwise the avatar is downloaded to storage type 1 and the filename is set. Only the
     * object changes, so callers save the user afterwards.
     */
    protected void fetchUserAvatar(IUser contact){


        try {
            if (contact.getAvatarFilename() == null) {
                User dbContact = database.getUserByUserId(contact.getUserId(), contact.getSiteId());
                if(dbContact != null && dbContact.getAvatarFilename() != null)
                    contact.setAvatarFilename(dbContact.getAvatarFilename());
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }

        if( (contact.getAvatarSiteId() != null) && (contact.getAvatarId() != null) && (contact.getAvatarId() != 0)) {
            try {
                FileInfo fi = getFileInfo(contact.getAvatarId(), contact.getAvatarSiteId());
                if (fi == null) {
                    Log.e("ShakeItService", "fetchUserAvatar: failed to get file information for the avatar (user = " + contact.toString() + ")");
                    return;
                }

                if(contact.getAvatarFilename() != null) {
                    File avatarFile = new File(contact.getAvatarFilename());
                    Log.d("ShakeItService", String.valueOf(avatarFile.length()) + "    " + fi.fileSize);
                    Log.d("ShakeItService", "fetchUserAvatar:" + contact.getAvatarFilename() + "      " + fi.filename);



                    // Example: a 20,480-byte local file and a server size of 20,480 skip the
                    // download, while 19,000 bytes on disk trigger it.
                    if((avatarFile.exists()) && (avatarFile.length() == fi.fileSize)) {
                        Log.d("ShakeItService", "fetchUserAvatar: avatar already downloaded, not downloading it again!");

                        return;
                    }
                }
                Log.d("ShakeItService",fi.filename + "  " + contact.getAvatarId() + "   " + fi.chunks);
                Log.d("ShakeItService","fetchUserAvatar: downloading avatar for user " + contact.toString());
                File outFile = downloadFile(new StoredFile(contact.getAvatarId(), contact.getAvatarSiteId(), 0, fi.fileSize, 1, null, false, "image/jpeg"), fi, null);
                Log.d("ShakeItService", "fetchUserAvatar: successful avatar download for user " + contact.toString());
                contact.setAvatarFilename(outFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Log.d("ShakeItService", "fetchUserAvatar: user has no avatar: " + contact.toString());

    }

    /**
     * Group version of fetchUserAvatar. The stored filename is copied only when the group has no
     * local row id, and then it replaces any filename already set.
     */
    private void fetchGroupAvatar(Group group){
        try {
            if (group.getId() == null) {
                Group dbGroup = database.getGroup(group.getGroupId(), group.getGroupSiteId());
                if(dbGroup != null && dbGroup.getAvatarFilename() != null)
                    group.setAvatarFilename(dbGroup.getAvatarFilename());
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }

        if( (group.getAvatarSiteId() != null) && (group.getAvatarId() != null) && (group.getAvatarId() != 0)) {
            try {
                FileInfo fi = getFileInfo(group.getAvatarId(), group.getAvatarSiteId());
                if (fi == null) {
                    Log.e("ShakeItService", "fetchGroupAvatar: failed to get file information for the avatar (group = " + group.toString() + ")");
                    return;
                }

                if(group.getAvatarFilename() != null) {
                    File avatarFile = new File(group.getAvatarFilename());
                    if((avatarFile.exists()) && (avatarFile.length() == fi.fileSize)) {
                        Log.d("ShakeItService", "fetchGroupAvatar: avatar already downloaded, not downloading it again!");
                        return;
                    }
                }
                Log.d("ShakeItService","fetchGroupAvatar: downloading avatar for group " + group.toString());
                File outFile = downloadFile(new StoredFile(group.getAvatarId(), group.getAvatarSiteId(), 0, fi.fileSize, 1, null, false, "image/jpeg"), fi, null);
                Log.d("ShakeItService", "fetchGroupAvatar: successful avatar download for group" + group.toString());
                group.setAvatarFilename(outFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Log.d("ShakeItService", "fetchGroupAvatar: group has no avatar: " + group.toString());
    }

    /**
     * Reads all users through UserApi, fetches each one's avatar, and saves those not yet stored;
     * users already stored are left unchanged here. Returns null when reading fails.
     */
    public ArrayList<IUser> syncContacts() {
        ArrayList<IUser> result = null;
        UserApi cp = ServiceLocator.getUserService();
        try {
            result = (ArrayList) cp.getAllUsers(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null) {
            for(IUser contact : result) {
                fetchUserAvatar(contact);
                try {
                    if (database.getUserByUserId(contact.getUserId(), contact.getSiteId()) == null)
                        database.saveUser(contact);
                } catch (ModelException e) {
                    e.printStackTrace();
                }
            }
        }


        return result;
    }

    /**
     * Replaces the stored visitors with the server list, then fetches and saves each visitor with
     * its avatar. Returns true only when both the pull and the replace succeeded.
     */
    public boolean syncVisitors() {
        boolean result = false;
        ArrayList<Triple<Long, Integer, Date>> visitors = pullVisitors();

        if (visitors == null)
            Log.e("ShakeItService", "syncVisitors: error pulling the visitors from the server!");
        else {
            if (!database.replaceVisitors(visitors))
                Log.e("ShakeItService", "syncVisitors: error updating the visitors in the DB!");
            else {

                for (Triple<Long, Integer, Date> visitor: visitors) {
                    User visitorUser = fetchAndStoreUser(visitor.first, visitor.second);
                    if (visitorUser != null) {
                        fetchUserAvatar(visitorUser);
                        database.saveUser((IUser) visitorUser);
                        Log.d("ShakeItService", "syncVisitors: fetched previously unknown user: " + visitorUser.toString());
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Contacts sync followed by a permission check; when the contacts permission is missing it is
     * requested through the current activity. The returned list is the one from syncContacts.
     */
    public ArrayList<IUser> syncContactsWithPermission() {

        ArrayList<IUser> result = syncContacts();

        if (result != null) {
            PhoneContactProvider contactProvider = ServiceLocator.getContactProvider();
            try {
                contactProvider.checkContactsPermission(getApplicationContext());
            } catch (MissingContactsPermissionException e) {
                e.printStackTrace();
                PermissionHelper.requestPermissions(
                        Defaults.PermissionGroups.contactPermissions, MainActivity.currentActivity,
                        MainActivity.currentActivity, false
                );
            }
        }
        return result;
    }


    /**
     * Messages of a chat between two dates, or null on failure.
     */
    public ArrayList<Message> pullMessages(Chat chat, Date startDate, Date endDate) {
        ArrayList<Message> result = null;

        try {
            result = apiClient.fetchMessages(chat, startDate, endDate);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullMessages");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches a user and saves it once. Returns null when the fetch failed, and then nothing is
     * saved.
     */
    public User fetchAndStoreUser(long user_id, int user_site_id) {
        User user = getUser(user_id, user_site_id);
        if (user != null)
            database.saveUser((IUser) user);
        return user;
    }

    /**
     * Replaces the stored comments of a moment with the server's list. It needs the moment's local
     * row id, so it runs after the moment was saved.
     */
    private void synchronizeMoment(Moment moment) {
        Long momentId = moment.getMomentId();
        Integer momentSite = moment.getMomentSiteId();

        ArrayList<Moment.Comment> comments = pullComments(momentId, momentSite);
        moment.setComments(comments);
        database.saveMomentComments(moment.getId().longValue(), moment.getComments());
    }

    /**
     * Walks every stored moment with its attachment ids. The loop stops at the first false from
     * synchronizeMomentAttachments, which returns true whenever it returns.
     */
    private void synchronizeMoments() {
        ArrayList<Pair<Moment,ArrayList<Pair<Long,Integer>>>> moments = database.loadMoments();
        for (Pair<Moment,ArrayList<Pair<Long,Integer>>> p : moments) {
            if (!synchronizeMomentAttachments(p.first, p.second))
                return;
        }
    }

    /**
     * For each attachment id pair: a linked but incomplete file is downloaded again, and a
     * complete stored file is only linked. Any other file gets a new record and is downloaded with
     * a callback that writes the link.
     */
    private boolean synchronizeMomentAttachments(Moment moment, ArrayList<Pair<Long,Integer>> attachments) {
        // Get missing attachments and save them
        long momentId = moment.getId();

        for (Pair<Long,Integer> f :  attachments) {

            long file_id = f.first;
            int file_site = f.second;
            StoredFile res = database.getFileByFileId(file_id, file_site);
            Moment.MomentRef missingAtt = null;
            if (res != null)
                missingAtt = database.findMomentAttachment(res);  // if there is a partially downloaded file

            if (missingAtt != null) {
                boolean fullyDownloaded = false;
                // A record whose path cannot be resolved counts as missing.
                try { fullyDownloaded = (new File(missingAtt.getReferenceTarget().getFullPath(this))).exists(); } catch(NullPointerException e) {}
                if ((missingAtt.getReferenceTarget().getStatus() != 100) || !fullyDownloaded) {
                    Log.w("ShakeItService", "synchronizeMomentAttachments: moment has an attachment record in the database, but seems to be incomplete. Redownloading. (moment = " + moment.toString() + ")");
                    try {
                        downloadFile(res, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    Log.d("ShakeItService", "synchronizeMomentAttachments: moment already has a complete attachment, skipping download (moment = " + moment.toString() + ")");
                    continue;
                }
            }

            // Create the attachment DB record

            Moment.MomentRef attach = new Moment.MomentRef();

            // First, check whether we already have the file, but is just not a moment's attachment
            if ((res != null) && (res.getStatus() == 100)) {

                attach.setReferenceTarget(res);
                // The link refers to the moment's local row id.
                attach.setReferenceSiteId(moment.getId().longValue());
                database.saveMomentAttachment(moment.getId().longValue(), attach);

                continue;
            }

            // We have a new attachment, so let's download it.
            FileInfo fInfo = getFileInfo(file_id, file_site);
            // Without file info the attachment is skipped and stays unlinked.
            if (fInfo == null) {
                Log.e("ShakeItService", "synchronizeMomentAttachments: can't get file info for file " + file_id + ", " + file_site);
                continue;
            }

            // The attachment for the moment doesn't exists in the DB yet so we have to create it
            StoredFile sf = new StoredFile(file_id, file_site, 0, fInfo.fileSize, 0, null, false, "image/jpeg");

            try {
                // The attachment record is written only in onFileNamed. A download that fails
                // before storing the file leaves the moment without a record for it.
                downloadFile(sf, fInfo, new MomentAttachmentCallback(this, momentId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }


    /**
     * Basic querying function that handles the synchronization of Moments space.
     * The function pulls the Moments between startDate and endDate from the server.
     * See synchronizePublicMoments, synchronizeOwnMoments and synchronizeFriendMoments.
     *
     * Those functions use this function for synchronization of Moments based on the specified
     * user or public.
     *
     * @param initialMomentsCount if set, the server is asked for the startDate that yields this many moments
     */
    private void synchronizeBasicMoments(Long userId, Integer siteId, Date startDate, Date endDate, Integer initialMomentsCount)
    {
        // With a count, the start date from the caller is replaced by the server's, which can be
        // null; pullMoments then has no lower bound.
        if (initialMomentsCount != null)
        {
            //initial moments are requested (initial synchronization ...)
            Date lastStartDate = pullStartDateMoment(userId, siteId, endDate, initialMomentsCount);
            startDate = lastStartDate;
            if (lastStartDate != null)
            {
                Log.d("ShakeItService", "synchronizeBasicMoments: server reported to use the startDate " + lastStartDate.toString() + " to get " + initialMomentsCount + " moments");
            }
            else
                Log.e("ShakeItService", "synchronizeBasicMoments: error fetching a startDate, pulling everything!");
        }

        // Moments are saved first without attachments. Then unknown authors are fetched, then
        // comments are synced, and last, empty file records and links are written for the
        // attachments. Nothing is downloaded here.
        List<Pair<Moment, ArrayList<Pair<Long, Integer>>>> moments = pullMoments(userId, siteId, startDate, endDate);

        //the moments themselves are stored at first (without attachments)...
        List momentsOnly = new ArrayList();
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
            momentsOnly.add(moment.first);

        database.saveMoments(momentsOnly);

        //Need to check the users and their profile images
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
        {
            Moment currentMoment = moment.first;

            try
            {
                // Only authors not yet stored are fetched, together with their avatars.
                if (database.getUserByUserId(currentMoment.getUserId(), currentMoment.getSiteId()) == null)
                {
                    User u = fetchAndStoreUser(currentMoment.getUserId(), currentMoment.getSiteId());
                    if (u != null)
                    {
                        fetchUserAvatar(u);
                        database.saveUser(u);
                        Log.d("ShakeItService", "synchronizeBasicMoments: fetched unknown user: " + u.toString());
                    }
                }
            }
            catch (ModelException e)
            {
                e.printStackTrace();
            }
        }

        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
        {
            synchronizeMoment(moment.first);
        }

        //...then comes the attachments (files) of the moment:
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
        {
            // One MomentRef is reused for all attachments of a moment. It points at the server
            // moment id, and its reference id is cleared each time before saving.
            Moment.MomentRef momentRefAttachment = new Moment.MomentRef();
            for (Pair<Long, Integer> momentRef: moment.second)
            {
                momentRefAttachment.setReferenceSiteId(moment.first.getMomentId());
                StoredFile checkedFile = database.getFileByFileId(momentRef.first, momentRef.second);
                StoredFile createdFile = null;
                // Missing files get an empty record (status 0, size 0, storage type 0), read back
                // so the link uses the stored row.
                if (checkedFile == null)
                {
                    //create an empty file record for the attachment
                    checkedFile = new StoredFile(momentRef.first,
                            momentRef.second,
                            0,
                            0L,
                            0,
                            null,
                            false,
                            "image/jpeg");

                    database.saveStoredFile(checkedFile);
                    createdFile = database.getFileByFileId(momentRef.first, momentRef.second);
                }

                if (createdFile != null)
                    momentRefAttachment.setReferenceTarget(createdFile);
                else
                    momentRefAttachment.setReferenceTarget(checkedFile);

                momentRefAttachment.setReferenceId(null);
                database.saveMomentAttachment(momentRefAttachment.getReferenceSiteId(), momentRefAttachment);
            }
        }
        Log.d("ShakeItService", "Done basic synchronize Moments!");
    }

    /**
     * Single-moment version of synchronizeBasicMoments: saves the moment, syncs its comments, and
     * writes file records and links for its attachments, without fetching authors or downloading.
     */
    private void synchronizeMomentPair(Pair<Moment, ArrayList<Pair<Long, Integer>>> pair)
    {
        database.saveMoment(pair.first);
        synchronizeMoment(pair.first);

        Moment.MomentRef momentRefAttachment = new Moment.MomentRef();
        for (Pair<Long, Integer> momentRef: pair.second)
        {
            momentRefAttachment.setReferenceSiteId(pair.first.getMomentId());
            StoredFile checkedFile = database.getFileByFileId(momentRef.first, momentRef.second);
            if (checkedFile == null)
            {
                //create an empty file record for the attachment
                StoredFile momentFile = new StoredFile(momentRef.first,
                        momentRef.second,
                        0,
                        0L,
                        0,
                        null,
                        false,
                        "image/jpeg");

                database.saveStoredFile(momentFile);
                checkedFile = database.getFileByFileId(momentRef.first, momentRef.second);
            }

            momentRefAttachment.setReferenceTarget(checkedFile);

            momentRefAttachment.setReferenceId(null);
            database.saveMomentAttachment(momentRefAttachment.getReferenceSiteId(), momentRefAttachment);
        }
    }

    /**
     * Synchronizes the remote public Moments space.
     */
    private void synchronizePublicMoments(Date startDate, Date endDate, Integer initialMomentsCount)
    {
        synchronizeBasicMoments(null, null, startDate, endDate, initialMomentsCount);
        Log.d("ShakeItService", "Done synchronizing public Moments!");
    }

    /**
     * Synchronizes the remote Moments space of the logged in user (retrieve the User(Id) from the appPreferences).
     */
    private void synchronizeOwnMoments(Date startDate, Date endDate, Integer initialMomentsCount)
    {
        Pair<Long, Integer> userInfo = appPreferences.getLoginPair();
        synchronizeBasicMoments(userInfo.first, userInfo.second, startDate, endDate, initialMomentsCount);
        Log.d("ShakeItService", "Done synchronizing own Moments!");
    }

    /**
     * Synchronizes the remote Moments space of all users that are in the contact
     * list (requested with user id 1 on site 0).
     */
    private void synchronizeAllFriendsMoments(Date startDate, Date endDate, Integer initialMomentsCount)
    {
        synchronizeFriendMoments(1L, 0,
                startDate, endDate, initialMomentsCount);
        Log.d("ShakeItService", "Done synchronizing all friends Moments!");
    }

    /**
     * Synchronizes the remote Moments space of the given friend.
     *
     * @param friendId
     * @param friendSiteId
     */
    private void synchronizeFriendMoments(long friendId, int friendSiteId, Date startDate, Date endDate, Integer initialMomentsCount)
    {
        synchronizeBasicMoments(friendId, friendSiteId, startDate, endDate, initialMomentsCount);
        Log.d("ShakeItService", "Done synchronizing moments of friend " + friendId + ", " + friendSiteId + "!");
    }


    /**
     * Returns the server's answer, or false on an exception.
     */
    public boolean openChat(long otherUserId, int otherSiteId, int chatId)
    {
        boolean error = false;
        try
        {
            error = apiClient.openChat(otherUserId, otherSiteId, chatId);
        }
        catch (Exception e)
        {
            Log.e("ShakeItService", "Exception caught during openChat");
            e.printStackTrace();
            error = false;
        }

        return error;
    }

    /**
     * Null when fetching fails.
     */
    public User getUser(long userId, int siteId)
    {
        User user = null;

        try {
            user = apiClient.fetchUser(userId, siteId);
        }
        catch(Exception e)
        {
            Log.e("ShakeItService", "Exception caught during getUserInfo");
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Refreshes the group given by its id.
     * Also retrieves the user info for each member.
     *
     * @param groupId
     * @param siteId
     */
    public void refreshGroup(long groupId, int siteId)
    {
        // Saves the group with its member list after fetching the avatar. Each member is then
        // fetched and saved with its avatar, even if the group save failed.
        Pair<Group, ArrayList<Pair<Long, Integer>>> infos = getGroup(groupId, siteId);
        if (infos != null)
        {
            Log.d("ShakeItService", "   " + infos.first.toString());
            Log.d("ShakeItService", "   Members:");
            for (Pair<Long, Integer> id: infos.second)
                Log.d("ShakeItService", "      userId = " + id.first + ", siteId = " + id.second);

            //Need to fetch the group avatar:
            fetchGroupAvatar(infos.first);

            boolean updated = database.saveGroup(infos.first,
                    infos.second);

            if (!updated)
            {
                Log.e("ShakeItService", "updateGroup failed!");
            }

            for (Pair<Long, Integer> id: infos.second)
            {
                User user = getUser(id.first, id.second);
                if (user != null)
                {
                    //I need to fetch the avatar for a unknown User
                    fetchUserAvatar(user);

                    updated = database.saveUser(user);

                    if (!updated)
                    {
                        Log.e("ShakeItService", "updateUser failed!");
                    }
                }
                else
                {
                    Log.e("ShakeItService", "getUserInfo failed!" + id.first + ", " + id.second);
                }
            }
        }
        else
        {
            Log.e("ShakeItService", "getGroupInfo failed!");
        }
    }

    /**
     * Group with its member id pairs, or null on failure.
     */
    public Pair<Group, ArrayList<Pair<Long, Integer>>> getGroup(long groupId, int siteId)
    {
        Pair<Group, ArrayList<Pair<Long, Integer>>> result = null;

        try {
            result = apiClient.fetchGroup(groupId, siteId);
        }
        catch(Exception e)
        {
            Log.e("ShakeItService", "Exception caught during getGroupInfo");
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Sends a delete group request to the server
     *
     * @param groupId: the groupId of the group to delete
     * @param siteId: the siteId of the group to delete
     *
     * @return: true on success, false otherwise
     */
    public boolean deleteGroup(long groupId, int siteId)
    {
        boolean result = false;

        try {
            result = apiClient.deleteGroup(groupId, siteId);
        }
        catch(Exception e)
        {
            Log.e("ShakeItService", "Exception caught during deleteGroup");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends a remove-group-member request to the server
     *
     * @param groupId: the groupId of the group
     * @param groupSiteId: the siteId of the group
     * @param userId: the id of the member
     * @param userSiteId: the siteId of the member
     *
     * @return: true on success, false otherwise
     */
    public boolean removeGroupMember(long userId, int userSiteId, long groupId, int groupSiteId)
    {
        // The arguments are reordered: the client takes the group id pair before the member's.
        boolean result = false;

        try {
            result = apiClient.removeGroupMember(groupId, groupSiteId, userId, userSiteId);
        }
        catch(Exception e)
        {
            Log.e("ShakeItService", "Exception caught during removeGroupMember");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends an update-group request to the server and updates the local state.
     *
     * @param group: the group to update
     * @param name: the new name of the group
     * @param description: the new description of the group
     * @param pictureId: the new avatar id of the group, null for none
     * @param pictureSiteId: the new avatar site id of the group, null for none
     *
     * @return: true on success, false otherwise
     */
    public boolean updateGroup(Group group, String name, String description, Long pictureId, Integer pictureSiteId)
    {
        boolean result = false;

        try {
            result = apiClient.updateGroup(group.getGroupId(), group.getGroupSiteId(), name, description, pictureId, pictureSiteId);
        }
        catch(Exception e)
        {
            Log.e("ShakeItService", "Exception caught during updateGroup");
            e.printStackTrace();
        }

        //server has been updated ... about time for an update in the local db
        if (result)
        {
            try
            {
                // From here the result reports the local save, so true means both server and
                // database were updated.
                result = false;
                group.setName(name);
                group.setDescription(description);
                group.setAvatarId(pictureId);
                group.setAvatarSiteId(pictureSiteId);
                if (database.saveGroup(group, null))
                    result = true;
            }
            catch (ModelException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Shares an "ShakeIt!"-invitation to the receiver identified by the given receiverLoginName on the server specified by receiverSiteId.
     *
     * @param receiverLoginName: the login name of the target user
     * @param receiverSiteId: the site id of the target user
     *
     * @return true on success, false otherwise
     */
    public boolean sendInvitation(int receiverSiteId, String receiverLoginName)
    {
        boolean result;

        // False on an exception as well as on refusal.
        try {
            result = apiClient.sendInvitation(receiverSiteId, receiverLoginName);
        }
        catch(Exception e)
        {
            Log.e("ShakeItService", "Exception caught during sendInvitation");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /*
    *************************************************************************************************
    * Sending Messages (resp. Attachments)
    *************************************************************************************************
    */

    /**
     * sends the text message messageBody to the specified Chat, forcing a receipt confirmation
     * depending on the value of the parameter forceConfirm.
     *
     * @param targetChat
     */
    private ShakeItResult sendTextMessage(Chat targetChat, String messageBody, boolean forceConfirm) throws ModelException
    {
        // Content type 0 text. The forced-receipt flag stored in the message follows the contact's
        // settings when they are not global, and otherwise the chat settings' isArchived value.
        // forceConfirm separately picks the server call in sendMessage.
        boolean confirmIsSet = false;

        //identify the current settings (priority: chat <- contact)
        DisplayOptions chatSettings = database.getChatSettings();
        ContactSettings contactsettings = database.getContactSettings(targetChat.getUserId(), targetChat.getSiteId(),
                "contact_setting");
        confirmIsSet = (contactsettings.isNotGlobal() ? contactsettings.isAlwaysForceSendReceiptConfirmation() : chatSettings.isArchived());

        // messageBody.getBytes() uses the platform default charset, which is UTF-8 on Android.
        Message chatMessage = new Message(null, //oid
                null,
                appPreferences.getLoginPair().first,
                appPreferences.getLoginPair().second,
                0,
                messageBody.getBytes(),
                new java.util.Date(),
                confirmIsSet);

        return sendMessage(targetChat, chatMessage, forceConfirm);
    }

    /**
     * Sends a Picture to the specified Chat, forcing a receipt confirmation
     * depending on the value of the parameter forceConfirm.
     *
     * This creates an compressed (JPEG with 50% quality), 32x32 pixels thumbnail
     * to be sent together with the caption.
     *
     * @param targetChat: target chat, the file (Picture) is related to
     * @param localFile: local picture
     * @param forceConfirm: forces a message (picture) receipt
     * @param caption the caption of the picture
     */
    private ShakeItResult sendPictureMessage(Chat targetChat, final File localFile, boolean forceConfirm, String caption) throws Exception
    {
        //Make the message picture smaller (32x32 thumbnail)
        byte[] outputBlob = null;

        // Bounds are decoded first without pixels so the sample factor can be chosen from the real
        // size. BitmapFactory rounds the factor down to a power of two, so the thumbnail need not
        // be exactly 32x32.
        final int REQUIRED_WIDTH=32;
        final int REQUIRED_HIGHT=32;
        //Decode image size
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localFile.getAbsolutePath(), opts);
        final int height = opts.outHeight;
        final int width = opts.outWidth;

        opts = new BitmapFactory.Options();
        opts.inSampleSize = Utils.calculateInSampleSize(width, height, REQUIRED_WIDTH, REQUIRED_HIGHT);
        opts.inJustDecodeBounds = false;
        Bitmap localFileBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(),opts);

        Log.d("ShakeItService", "sendPictureMessage: image scaled down to thumbnail: " + localFileBitmap.getWidth() + "x" + localFileBitmap.getHeight());

        ByteArrayOutputStream bos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            // JPEG at quality 50; a failure only leaves outputBlob null.
            localFileBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            bos.flush();

            outputBlob = bos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Exception ignore){}
            }
        }

        if (outputBlob != null)
            Log.d("ShakeItService", "sendPictureMessage: successfully created thumbnail picture with " + outputBlob.length + " bytes");

        if (caption == null) caption = "";

        //we're inserting the pairs of length (int, 4 bytes) and string followed by the thumbnail picture
        ByteBuffer contentBuffer = ByteBuffer.allocate(4 + caption.getBytes().length + (outputBlob != null ? outputBlob.length : 0));
        // Example: caption "Hi" and a 900-byte thumbnail give 4 + 2 + 900 = 906 bytes, starting
        // with the little-endian length 02 00 00 00.
        contentBuffer.order(ByteOrder.LITTLE_ENDIAN);
        contentBuffer.putInt(caption.getBytes().length);
        contentBuffer.put(caption.getBytes());
        //small picture at the end
        contentBuffer.put(outputBlob);

        // Content type 3 with attachment subtype 0 and MIME image/jpeg; storage type 0, because
        // the type is not 2.
        return sendMessageWithAttachment(targetChat,
                localFile,
                3,
                0,
                contentBuffer.array(),
                forceConfirm, "image/jpeg");
    }

    /**
     * Same thumbnail steps as sendPictureMessage, returning only the JPEG bytes, or null when
     * compression failed.
     */
    private byte[] createThumbnail(File localFile)
    {
        byte[] commonContent;

        //Make the message picture smaller (32x32 thumbnail)
        byte[] outputBlob = null;

        final int REQUIRED_WIDTH=32;
        final int REQUIRED_HIGHT=32;
        //Decode image size
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localFile.getAbsolutePath(), opts);
        final int height = opts.outHeight;
        final int width = opts.outWidth;

        opts = new BitmapFactory.Options();
        opts.inSampleSize = Utils.calculateInSampleSize(width, height, REQUIRED_WIDTH, REQUIRED_HIGHT);
        opts.inJustDecodeBounds = false;
        Bitmap localFileBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(),opts);

        Log.d("ShakeItService", "sendPictureMessage: image scaled down to thumbnail: " + localFileBitmap.getWidth() + "x" + localFileBitmap.getHeight());

        ByteArrayOutputStream bos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            localFileBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            bos.flush();

            outputBlob = bos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Exception ignore){}
            }
        }

        if (outputBlob != null)
            Log.d("ShakeItService", "sendPictureMessage: successfully created thumbnail picture with " + outputBlob.length + " bytes");

        commonContent = outputBlob;
        return  commonContent;
    }

    /**
     * Sends a generic File to the specified Chat, forcing a receipt confirmation
     * depending on the value of the parameter forceConfirm.
     * The message type is chosen by the main type of MimeType (video, audio or anything else).
     *
     * @param targetChat: the targetChat
     * @param localFile: the file to upload and send
     * @param forceConfirm: true, if confirmation need to be forced, false otherwise
     */
    private ShakeItResult sendFileMessage(Chat targetChat, final File localFile, String MimeType, boolean forceConfirm) throws Exception
    {
        byte[] commonContent;

        //the filename is sent as content
        commonContent = localFile.getName().getBytes(Charset.forName("UTF-8"));

        Log.d("ShakeItService", "SendFileMessage MimeType:" + MimeType);

        // Only the main type before the slash matters: "video/..." gives type 4 with subtype 3,
        // "audio/..." gives type 8 with subtype 4, and anything else gives type 5 with subtype 1.
        // For "audio/ogg" the message becomes type 8.
        if (MimeType.split("/")[0].equals("video"))
            return sendMessageWithAttachment(targetChat,
                    localFile,
                    4,
                    3,
                    commonContent,
                    forceConfirm,
                    MimeType);
        else if (MimeType.split("/")[0].equals("audio"))
            return sendMessageWithAttachment(targetChat,
                    localFile,
                    8,
                    4,
                    commonContent,
                    forceConfirm,
                    MimeType);
        else
            return sendMessageWithAttachment(targetChat,
                    localFile,
                    5,
                    1,
                    commonContent,
                    forceConfirm,
                    MimeType);
    }

    /**
     * Uploads the file in localFile as File reference to the server and then sends the message.
     * The message receipt is forced depending on the value of the parameter forceConfirm.
     * If the upload fails, the message flags of an already stored message are set to 2.
     *
     * @param targetChat: the targetChat, where the message is to be sent
     * @param localFile: the file to upload
     * @param messageType: the message type
     * @param messageSubType: the message subtype
     * @param commonContent: the content sent along with the file (caption and thumbnail, or the filename)
     * @param forceConfirm: true, if confirmation is forced, false otherwise
     */
    private ShakeItResult sendMessageWithAttachment(Chat targetChat, File localFile, final int messageType, final int messageSubType,
                                                    byte[] commonContent, boolean forceConfirm, String mimeType) throws Exception
    {
        // Filled in and stored by the upload callback once the file is copied locally, so if that
        // callback never runs the message is sent with whatever new Message() gives it.
        final Message chatMessage = new Message();
        // Audio messages (type 2) are stored in storage type 1, all others in 0.
        int voiceFlag = messageType == 2 ? 1 : 0;

        //upload the attachment
        try
        {
            // uploadFile copies, registers and sends the whole file, and MessageUploadCallback
            // fills and saves chatMessage along the way.
            uploadFile(localFile,
                    voiceFlag, mimeType, new MessageUploadCallback(this, commonContent, targetChat, chatMessage, messageType, forceConfirm, messageSubType));
        }
        catch (Exception e)
        {
            //mark the flags of an already stored message:
            if (chatMessage.getId() != Defaults.ContentDefaults.nullLong())
            {
                // Only a message that already has a row id can be marked; score 2 is the failure
                // score that sendMessage also uses.
                Visit messageFlags = database.getMessageFlags(chatMessage.getId());
                if (messageFlags != null)
                {
                    messageFlags.setScore(2);
                    database.saveMessageFlags(messageFlags);
                }
            }

            throw e;
        }

        Log.d("ShakeItService", "sendMessageWithAttachment: successful file upload to the server!");

        //send the new message
        return sendMessage(targetChat, chatMessage, forceConfirm);
    }

    /**
     * Sends an audio file to the specified Chat, forcing a receipt confirmation
     * depending on the value of the parameter forceConfirm.
     *
     * @param targetChat
     * @param localFile
     * @param forceConfirm
     */
    private ShakeItResult sendAudioMessage(Chat targetChat, File localFile, boolean forceConfirm) throws Exception
    {
        // The filename is the UTF-8 content; type 2, subtype 2, MIME audio/mp4.
        byte[] commonContent = localFile.getName().getBytes(Charset.forName("UTF-8"));

        return sendMessageWithAttachment(targetChat,
                localFile,
                2,
                2,
                commonContent,
                forceConfirm, "audio/mp4");
    }

    /**
     * Sends a reference to a moment to the specified Chat, forcing a receipt confirmation
     * depending on the value of the parameter forceConfirm.
     *
     * @param targetChat: the targetChat, where the message is to be sent
     * @param momentId: id of the referenced moment
     * @param momentSiteId
     * @param caption: the caption
     * @param forceConfirm
     */
    private ShakeItResult sendReferenceMessage(Chat targetChat, long momentId, int momentSiteId, String caption, boolean forceConfirm) throws Exception
    {
        ShakeItResult result;

        //we're inserting moment id (long, 8 bytes) and site id (int, 4 bytes) followed by the caption
        byte[] captionData = caption != null ? caption.getBytes() : null;
        // Layout: 8-byte id, 4-byte site id, then the caption, little-endian. Id 7, site 2 and
        // caption "ok" give 14 bytes; a null caption leaves only the 12 id bytes.
        ByteBuffer contentBuffer = ByteBuffer.allocate(12 + (caption != null ? captionData.length : 0));
        contentBuffer.order(ByteOrder.LITTLE_ENDIAN);
        contentBuffer.putLong(momentId);
        contentBuffer.putInt(momentSiteId);
        if (caption != null)
        {
            //caption at the end
            contentBuffer.put(captionData);
        }

        // Content type 1, with no receipt forced in the message itself.
        Message chatMessage = new Message(null, //oid
                null,
                appPreferences.getLoginPair().first,
                appPreferences.getLoginPair().second,
                1,
                contentBuffer.array(),
                new Date(),
                false);
        //create message flags
        ArrayList<Message> chatMessages = new ArrayList<>();
        chatMessages.add(chatMessage);
        Visit messageFlags = new Visit(
                0L,
                1,
                0,
                forceConfirm ? 1 : 0
        );

        // Stored first with its own flags so it gets a row id; sendMessage then saves it again
        // with the server time and the send result.
        if (database.saveMessages(Utils.toMessageList(chatMessages), targetChat, messageFlags))
        {
            if (chatMessage.getId() != Defaults.ContentDefaults.nullLong())
            {
                //send the new message
                result = sendMessage(targetChat, chatMessage, forceConfirm);
            }
            else
                throw new Exception("created message record has no _id!");
        }
        else
            throw new Exception("can't create message record in the DB");

        return result;
    }


    private static final String TAG = ShakeItService.class.getSimpleName();

    /**
     * Uploads a file. The server record is created first. The file is then copied into the local
     * file store under a name from Utils, registered in the media store when it is an image, and
     * recorded locally. Without a server record, the local record stays, onError runs and the
     * method throws; otherwise onComplete runs and the copy is sent in chunks. Returns the record
     * or throws, and deletes the source file at the end.
     */
    private StoredFile uploadFile(File file,
            int storageType, String contentType, UploadCallback callback)
            throws Exception {

        Pair<Long, Integer> idPair = createFile(file, contentType);

        if (idPair == null) {
            Log.e(TAG, "uploadFile: can't create file record on the server!");
        } else {
            Log.d(TAG, "uploadFile: file created on the server: fileId = "
                    + idPair.first + ", fileSiteId = " + idPair.second);
        }

        Long f_id = null;
        Integer fs_id = null;

        if (idPair != null) {
            f_id = idPair.first;
            fs_id = idPair.second;
        }

        /* Determine the local name of the file in the file store;
         * fail if the file store cannot be accessed. */

        String newFileName = Utils.getStorageFileName(this,
                storageType, f_id, fs_id, file.getAbsolutePath());

        // Null means the file store cannot be reached, for example when external storage is
        // unavailable; nothing has been copied yet.
        if (newFileName == null) {
            throw new Exception("uploadFile: cannot access file store. " +
                    "Perhaps external storage is unavailable.");
        }

        String newFileFullPath = Utils.getStoragePath(
                this, storageType) + newFileName;

        File uploaderVersion = new File ( newFileFullPath );

        /* Now copy the original file into the file store. */

        org.apache.commons.io.FileUtils.copyFile(file, uploaderVersion);

        if (contentType.split("/")[0].equals("image")) {
            addImageToGallery(uploaderVersion);
        }

        StoredFile sf = new StoredFile(f_id, fs_id,
                0, uploaderVersion.length(), storageType, newFileName,
                true, contentType);

        // Saved before the server check, so a failed server record still leaves a local record
        // with null ids.
        database.saveStoredFile(sf);

        if (idPair == null) {

            if (callback != null) {
                callback.onError(sf);
            }

            throw new Exception("uploadFile: can't create file " +
                    "record on the server!");

        }

        if (callback != null) {
            callback.onComplete(sf);
        }

        /* Now read the file chunk-by-chunk and send them to the server */

        InputStream fileIS = new FileInputStream (uploaderVersion);

        try {

            byte[] buffer = null;

            // The chunk count is ceil(length / chunkSize). A 2,500-byte file with 1,000-byte
            // chunks gives 3 chunks of 1,000, 1,000 and 500 bytes, with status 40, 80 and 100
            // after each.
            long numChunks = calculateChunks(uploaderVersion);

            long fileLength = uploaderVersion.length();
            long totalBytesUploaded = 0;

            for (long chunkNum = 0; chunkNum < numChunks; chunkNum++) {

                int chunkSize = (int) this.chunkSize;
                int offset = 0;

                // Only the last chunk can be shorter, and only when the length is not a multiple
                // of chunkSize.
                if (chunkNum == (numChunks - 1) && uploaderVersion.length() % this.chunkSize != 0) {
                    chunkSize = (int) (uploaderVersion.length() % this.chunkSize);
                }

                buffer = new byte [chunkSize];

                Log.d(TAG, "uploadFile: getting a new chunk sized " + chunkSize);

                // read may return fewer bytes than asked, so it loops until the chunk buffer is
                // full; -1 before that means the file ended early.
                do {

                    int readBytes = fileIS.read (buffer, offset, chunkSize - offset);

                    if (readBytes == -1) {
                        throw new Exception ("uploadFile: premature EOF!");
                    }

                    offset += readBytes;

                    Log.d(TAG, "uploadFile: actually read " + readBytes + " bytes");

                } while (offset < chunkSize);

                Log.d(TAG, "uploadFile: buffer filled! Transmitting to server... ");

                // The server assigns and returns the chunk number; null means the part was not
                // accepted and the whole upload fails.
                Integer chunkNumServer = putPartOfFile(f_id, fs_id, buffer);

                if (chunkNumServer == null) {
                    throw new Exception ("uploadFile: putPartOfFile failed, aborting upload");
                }

                totalBytesUploaded += buffer.length;

                Log.d(TAG, "uploadFile: successful upload of a file part: chunkNum = " + chunkNumServer);

                // Percentage of bytes sent so far. A zero-length file has no chunks, so this
                // division never sees a zero length.
                int status = (int) ((totalBytesUploaded * 100) / fileLength);

                sf.setStatus(status);
                database.saveStoredFile(sf);

                if (callback != null) {
                    callback.onProgress(status);
                }

            }

            // With a callback, 100 is stored, then onProgress(100) and onStart run. Without one,
            // the status stays at the last computed percentage.
            if (callback != null) {

                sf.setStatus(100);
                database.saveStoredFile(sf);

                callback.onProgress(100);
                callback.onStart();

            }

        } finally {
            fileIS.close();
        }

        // The source is removed only after every chunk was accepted; the file-store copy remains.
        file.delete();

        Log.d(TAG, "uploadFile: successful file upload to the server!");

        return sf;

    }

    /**
     * First half of uploadFile: server record, file-store copy, media-store scan and local record,
     * with the same callbacks, but no chunks and no source deletion. Returns the server ids and
     * the record so uploadChunks can send the data later.
     */
    private Triple<Long, Integer, StoredFile> uploadFileReturningIds(
            File file, int storageType, String contentType, UploadCallback callback) throws Exception {

        Pair<Long, Integer> idPair = createFile(file, contentType);

        if (idPair == null) {
            Log.e(TAG, "uploadFile: can't create file record on the server!");
        } else {
            Log.d(TAG, "uploadFile: file created on the server: fileId = "
                    + idPair.first + ", fileSiteId = " + idPair.second);
        }

        Long f_id = null;
        Integer fs_id = null;

        if (idPair != null) {
            f_id = idPair.first;
            fs_id = idPair.second;
        }

        /* Determine the local name of the file in the file store;
         * fail if the file store cannot be accessed. */

        String newFileName = Utils.getStorageFileName(this,
                storageType, f_id, fs_id, file.getAbsolutePath());

        if (newFileName == null) {
            throw new Exception("uploadFile: cannot access file store. " +
                    "Perhaps external storage is unavailable.");
        }

        String newFileFullPath = Utils.getStoragePath(
                this, storageType) + newFileName;

        File uploaderVersion = new File ( newFileFullPath );

        /* Now copy the original file into the file store. */

        org.apache.commons.io.FileUtils.copyFile(file, uploaderVersion);

        if (contentType.split("/")[0].equals("image")) {
            addImageToGallery(uploaderVersion);
        }

        StoredFile sf = new StoredFile(f_id, fs_id,
                0, uploaderVersion.length(), storageType, newFileName,
                true, contentType);

        database.saveStoredFile(sf);

        if (idPair == null) {

            if (callback != null) {
                callback.onError(sf);
            }

            throw new Exception("uploadFile: can't create file " +
                    "record on the server!");

        }

        if (callback != null) {
            callback.onComplete(sf);
        }

        return Triple.of(f_id, fs_id, sf);

    }

    /**
     * Second half: sends the given file in chunks of chunkSize under the server ids, saving the
     * percentage after each chunk and 100 at the end. Any read or upload failure throws and leaves
     * the last saved status.
     */
    private void uploadChunks(File file, long f_id, int fs_id,
            StoredFile sf) throws Exception {

        /* Now read the file chunk-by-chunk and send them to the server */

        InputStream fileIS = new FileInputStream (file);

        try {

            byte[] buffer = null;

            long numChunks = calculateChunks(file);

            long fileLength = file.length();
            long totalBytesUploaded = 0;

            for (long chunkNum = 0; chunkNum < numChunks; chunkNum++) {

                int chunkSize = (int) this.chunkSize;
                int offset = 0;

                if (chunkNum == (numChunks - 1) && file.length() % this.chunkSize != 0) {
                    chunkSize = (int) (file.length() % this.chunkSize);
                }

                buffer = new byte [chunkSize];

                Log.d(TAG, "uploadFile: getting a new chunk sized " + chunkSize);

                do {

                    int readBytes = fileIS.read (buffer, offset, chunkSize - offset);

                    if (readBytes == -1) {
                        throw new Exception ("uploadFile: premature EOF!");
                    }

                    offset += readBytes;

                    Log.d(TAG, "uploadFile: actually read " + readBytes + " bytes");

                } while (offset < chunkSize);

                Log.d(TAG, "uploadFile: buffer filled! Transmitting to server... ");

                Integer chunkNumServer = putPartOfFile(f_id, fs_id, buffer);

                if (chunkNumServer == null) {
                    throw new Exception ("uploadFile: putPartOfFile failed, aborting upload");
                }

                totalBytesUploaded += buffer.length;

                Log.d(TAG, "uploadFile: successful upload of a file part: chunkNum = " + chunkNumServer);

                sf.setStatus((int) ((totalBytesUploaded * 100) / fileLength));
                database.saveStoredFile(sf);

            }

            sf.setStatus(100);

            database.saveStoredFile(sf);

        } finally {
            fileIS.close();
        }

        Log.d(TAG, "uploadFile: successful file upload to the server!");

    }

    /**
     * Registers the path with the media store as a JPEG, whatever image subtype the upload had.
     * The media scanner does it: since Android 10 the media store refuses a path (DATA) put in
     * by an app.
     */
    private void addImageToGallery(File file) {
        android.media.MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    /**
     * Hooks for downloadFile, called in this order: onFileInfo once the size is known, onFileNamed
     * after the local name is saved, onChatStatus after each chunk, then onChatStatus(100) and
     * onChatUpdated on success.
     */
    public abstract class TransferCallback {
        public abstract void onFileInfo(StoredFile sf, FileInfo fi) ;
        public abstract void onChatUpdated(StoredFile sf);
        public abstract void onFileNamed(StoredFile sf, String absFileName) ;
        public abstract void onChatStatus(StoredFile sf, int percentage) ;
    }

    /**
     * Downloads a remote file into the file store. Missing file info is fetched, and a null answer
     * there throws. The size from the info is stored, a local name is resolved and saved, then
     * chunks 1 to fi.chunks are written in order. Returns the file, or null when no name could be
     * given or a chunk failed; a failed chunk deletes the partial file.
     */
    public File downloadFile(
            StoredFile sf, FileInfo fi, TransferCallback callback)
                    throws Exception {

        /* Fetch the file info from the server if the caller didn't supply it. */

        if (fi == null) {

            Log.d(TAG, "downloadFile: requesting file info for fileId = " +
                    sf.getRemoteId() + ", fileSiteId = " + sf.getPosition());

            fi = getFileInfo(sf.getRemoteId(), sf.getPosition());

            if (fi == null) {
                throw new Exception("Can't retrieve fileInfo for file " +
                        sf.getRemoteId() + ":" + sf.getPosition());
            }

        }

        sf.setSize(fi.fileSize);

        if (callback != null) {
            callback.onFileInfo(sf, fi);
        }

        Pair<Boolean, String> fileNameInfo = Utils.getStorageFileInfo(this,
                sf.getStorageType(), sf.getRemoteId(), sf.getPosition(), fi.filename);

        String absFileName = fileNameInfo.second;

        // A null name with the flag set means no name is available, possibly because storage is
        // unmounted or the download is already running. The record is then saved with a null name
        // and null is returned.
        if (absFileName == null && fileNameInfo.first == true) {

            sf.setFileName(absFileName);
            database.saveStoredFile(sf);

            Log.e(TAG, "downloadFile: cannot determine download " +
                    "file name, external storage may be unmounted or it may be already in progress");

            return null;

        }

        String absFilePath = Utils.getStoragePath(this, sf.getStorageType());

        File downloadFile = new File (absFilePath + absFileName);

        /* The filename is ready. */

        sf.setFileName(absFileName);

        database.saveStoredFile(sf);

        if (callback != null) {
            callback.onFileNamed(sf, downloadFile.getAbsolutePath());
        }

        /* Download the file chunk by chunk. */

        OutputStream fileOS = new BufferedOutputStream (new FileOutputStream (downloadFile));

        try {

            // Server chunks are numbered from 1.
            long chunkNo = 1;
            long chunkBytesWritten = 0;

            for(;;) {

                if (chunkNo > fi.chunks) {
                    break;
                }

                byte[] chunkToWrite = getPartOfFile(sf.getRemoteId(), sf.getPosition(), (int) chunkNo);

                if (chunkToWrite == null) {

                    Log.e(TAG, "Can't download chunk " + chunkNo +
                            " of file " + fi.filename + "!");

                    /* We can't download the file, so we'll remove it. */
                    downloadFile.delete();
                    downloadFile = null;
                    break;

                }

                fileOS.write(chunkToWrite);

                chunkBytesWritten += chunkToWrite.length;

                // Percentage of the server size; 3,000 bytes in three 1,000-byte chunks give 33,
                // 66 and 100.
                int percentage = (int) ((chunkBytesWritten * 100) / fi.fileSize);

                sf.setStatus(percentage);

                database.saveStoredFile(sf);

                if (callback != null) {
                    callback.onChatStatus(sf, percentage);
                }

                chunkNo++;

            }

            // Only a complete download is marked status 100 and cached.
            if (downloadFile != null) {

                sf.setStatus(100);
                sf.setCached(true);

                database.saveStoredFile (sf);

                if (callback != null) {
                    callback.onChatStatus(sf, 100);
                    callback.onChatUpdated(sf);
                }

            }

        } finally {
            fileOS.close();
        }

        return downloadFile;

    }

    /**
     * Server-assigned chunk number, or null when sending failed.
     */
    private Integer putPartOfFile(long fileId, int fileSiteId, byte[] buffer) {

        Integer rv = null;

        try {
            rv = apiClient.putPartOfFile(fileId, fileSiteId, buffer);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during putPartOfFile");
            ex.printStackTrace();

        }

        return rv;

    }

    /**
     * Group id pair, or null on failure.
     */
    public Pair<Long, Integer> createGroupchat(String name, String topic,
            Long masterId, Integer masterSiteId) {

        Pair<Long, Integer> rv = null;

        try {
            rv = apiClient.createGroupchat(name, topic, masterId, masterSiteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during createGroupchat");
            ex.printStackTrace();

        }

        return rv;

    }

    /**
     * The client takes the group first and then the user.
     */
    public boolean sendGroupchatInvitation(
            long userId, int userSiteId, long chatId, int chatSiteId) {

        boolean rv = false;

        try {
            rv = apiClient.sendGroupchatInvitation(chatId, chatSiteId, userId, userSiteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during sendGroupchatInvitation");
            ex.printStackTrace();

        }

        return rv;

    }

    /**
     * Ceiling division: with chunkSize 1,000, 2,000 bytes give 2 chunks, 2,001 bytes give 3, and
     * an empty file gives 0. chunkSize must be nonzero.
     */
    private long calculateChunks(File file) {

        long chunks = 0;

        if (file.length() % chunkSize == 0) {
            chunks = file.length() / chunkSize;
        } else {
            chunks = file.length() / chunkSize + 1;
        }

        Log.d(TAG, "calculateChunks: file length = " + file.length() +
                ", chunk size = " + chunkSize + ", numChunks = " + chunks);

        return chunks;

    }

    /**
     * Null on failure; the initial object is always replaced, either by the server's or by null.
     */
    public ContactSettings pullContactSettings(long userId, int siteId) {

        ContactSettings rv = new ContactSettings();

        try {
            rv = apiClient.pullContactSettings(userId, siteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullContactSettings");
            ex.printStackTrace();
            rv = null;

        }

        return rv;

    }

    public boolean updateContactSettings(long userId, int siteId, ContactSettings cs) {

        boolean rv = false;

        try {
            rv = apiClient.updateContactSettings(userId, siteId, cs);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during updateContactSettings");
            ex.printStackTrace();
            rv = false;

        }

        return rv;

    }

    public boolean clearChatLog(int mode, long dstId, int dstSiteId) {

        boolean rv = false;

        try {
            rv = apiClient.clearChatLog(mode, dstId, dstSiteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during clearChatLog");
            ex.printStackTrace();
            rv = false;

        }

        return rv;

    }

    public boolean reportAbuse(int mode, long dstId, int dstSiteId,
            int abuseReasonId, String text) {

        boolean rv = false;

        try {
            rv = apiClient.reportAbuse(mode, dstId, dstSiteId, abuseReasonId, text);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during reportAbuse");
            ex.printStackTrace();
            rv = false;

        }

        return rv;

    }

    /**
     * The server learns name, size, chunk size and chunk count before any data is sent, so the
     * chunk loops must use the same chunkSize. Null on failure.
     */
    public Pair<Long, Integer> createFile(File file, String mimeType) {

        Pair<Long, Integer> rv = null;

        long numChunks = calculateChunks (file);

        long filesize = file.length();

        try {
            rv = apiClient.createFile(file.getName(), filesize,
                    chunkSize, numChunks, mimeType);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during createFile");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    /**
     * Site id for the given social id, or null; the registration tasks accept 0 or 11.
     */
    public Integer getFacebookId(String fbId) {

        Integer rv = null;

        try {
            rv = apiClient.facebookId(fbId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during facebookId");
            ex.printStackTrace();

            rv = null;

        }

        return rv;
    }

    public ArrayList<ContactNotificationSettings> pullContactNotificationSettings(
            long userId, int siteId)  {

        ArrayList<ContactNotificationSettings> rv = null;

        try {
            rv = apiClient.pullContactNotificationSettings(userId, siteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullContactNotificationSettings");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    /**
     * Null on failure. The sync passes ids 0 and 0 to get the own group settings.
     */
    public ArrayList<ContactNotificationSettings> pullGroupNotificationSettings(
            long userId, int siteId)  {

        ArrayList<ContactNotificationSettings> rv = null;

        try {
            rv = apiClient.pullGroupNotificationSettings(userId, siteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullGroupNotificationSettings");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    public boolean addContactNotificationSettings(
            long userId, int siteId, ContactNotificationSettings cns) {

        boolean rv = false;

        try {
            rv = apiClient.addContactNotificationSettings(userId, siteId, cns);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during addContactNotificationSettings");
            ex.printStackTrace();

            rv = false;

        }

        return rv;

    }


    public boolean removeContactNotificationSettings(long userId, int siteId) {

        boolean rv = false;

        try {
            rv = apiClient.removeContactNotificationSettings(userId, siteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during removeContactNotificationSettings");
            ex.printStackTrace();

            rv = false;

        }

        return rv;

    }


    /**
     * Null on failure, which callers distinguish from an empty list.
     */
    public ArrayList<Triple<Integer, Long, Integer>> pullExchangedMedia(long contactId,
            int contactSiteId) {

        ArrayList<Triple<Integer, Long, Integer>> rv = new ArrayList<Triple<Integer,
                Long, Integer>> ();

        try {
            rv = apiClient.pullExchangedMedia(contactId, contactSiteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullExchangedMedia");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    /**
     * The contact's other settings record, saved under "someone_elses_contact_setting"; null on
     * failure.
     */
    public ContactSettings pullContactSettingsRecord(long contactId, int contactSiteId) {

        ContactSettings rv = new ContactSettings();

        try {
            rv = apiClient.pullContactSettingsRecord(contactId, contactSiteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullContactSettings");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    public boolean checkContactLink(String uuid1, String uuid2) {

        boolean rv = false;

        try {
            rv = apiClient.checkContactLink(uuid1, uuid2);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullContactSettings");
            ex.printStackTrace();

            rv = false;

        }

        return rv;

    }

    public boolean checkContactPairStatus(String uuid1, String uuid2) {

        boolean rv = false;

        try {
            rv = apiClient.checkContactPairStatus(uuid1, uuid2);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullContactSettings");
            ex.printStackTrace();

            rv = false;

        }

        return rv;

    }

    /**
     * Sends a message. The server clock stamps it, with the device clock as fallback. It is saved
     * locally before the server call, so it exists even if sending fails, and then saved again
     * with an outcome score: 3 for protocol error 7, 0 for success, 2 for failure. Finally the
     * flags' timestamp field is set to the message's row id and the flags are saved on their own.
     */
    private ShakeItResult sendMessage(Chat c, Message m, boolean sendMessageOrPhone)
            throws ModelException {

        ShakeItResult rv = new ShakeItResult (true);

        Date messageDate = pullTimestamp();

        if (messageDate == null) {

            Log.e(TAG, "sendMessage: error pulling the current time from the server, using the system time");

            messageDate = new Date();

        };

        m.setTimestamp(messageDate);

        /* Store the message locally before sending it. */

        ArrayList<Message> result = new ArrayList<Message> ();

        result.add(m);

        // Flags for the first save; the last value records whether the phone-message path is
        // taken.
        Visit v = new Visit(0L, 0, 1, sendMessageOrPhone ? 1 : 0);

        database.saveMessages(Utils.toMessageList(result), c, v);

        try {

            // The flag picks one of the two client calls, and an exception becomes a failed result
            // instead of propagating.
            if (sendMessageOrPhone == false) {
                rv = apiClient.sendMessage(c, m);
            } else {
                rv = apiClient.sendPhoneMessage(c, m);
            }

        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during sendMessage");
            ex.printStackTrace();

            rv = new ShakeItResult(false);

        }

        result.clear();
        result.add (m);

        if (rv != null && rv.getProtocolErrorCode() == 7) {

            v.setScore(3);

        } else {

            v.setScore(rv.isSuccess() ? 0 : 2);

        }

        database.saveMessages(Utils.toMessageList(result), c, v);

        v.setTimestamp(m.getId());

        database.saveMessageFlags(v);

        return rv;

    }

    /**
     * Checkin of the matched user, or null.
     */
    public Checkin sendShake(String geo) {

        Checkin rv = null;

        try {
            rv = apiClient.sendShake(geo);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during sendShake");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    public ArrayList<Checkin> pullOldShakes() {

        ArrayList<Checkin> rv = new ArrayList<Checkin> ();

        try {
            rv = apiClient.pullOldShakes();
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during pullOldShakes");
            ex.printStackTrace();

            rv = null;

        }

        return rv;

    }

    /**
     * Task 5 treats 1 as success; 2 is returned on an exception.
     */
    public long sendShakeRequest(long contactId, int contactSiteId,
            String text) {

        long rv;

        try {
            rv = apiClient.sendShakeRequest(contactId, contactSiteId, text);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during sendShakeRequest");
            ex.printStackTrace();

            rv = 2L;

        }

        return rv;

    }

    /**
     * Returns false without any call while "canUpdatePosition" is off, the flag that task 83
     * toggles.
     */
    public boolean updatePosition(double lat, double lng) {

        boolean rv = false;

        if (appPreferences.getBoolean( "canUpdatePosition" ) == false) {

            /* We don't need to update position. */

            return false;

        }

        try {
            rv = apiClient.updatePosition(lat, lng);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during updatePosition");
            ex.printStackTrace();

            rv = false;

        }

        return rv;

    }

    public boolean sendSexyRequest(long contactId, int contactSiteId) {

        boolean rv = false;

        try {
            rv = apiClient.sendSexyRequest(contactId, contactSiteId);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during sendSexyRequest");
            ex.printStackTrace();

            rv = false;

        }

        return rv;

    }


    private long lastTimestamp;

    public boolean replyToSexyRequest(long userId, int siteId, boolean accept) {
        boolean success = false;
        try {
            success = apiClient.replyToSexyRequest(userId, siteId, accept);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during replyToSexyRequest");
            e.printStackTrace();
        }
        return success;

    }

    /**
     * Null on failure; the placeholder object is always replaced.
     */
    public ShakeSettings pullShakeSettings() {
        ShakeSettings shakeSettings = new ShakeSettings();
        try {
            shakeSettings = apiClient.pullShakeSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullShakeSettings");
            e.printStackTrace();
            shakeSettings = null;
        }
        return shakeSettings;
    }

    public boolean updateShakeSettings(ShakeSettings shakeSettings) {
        boolean success = false;
        try {
            success = apiClient.updateShakeSettings(shakeSettings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateShakeSettings");
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 2 is returned on failure; task 10 treats anything other than 1 as failure.
     */
    public long replyToShake(long userId, int siteId, int shakeType) {
        long returnType = 2L;
        try {
            returnType = apiClient.replyToShake(userId, siteId, shakeType);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during replyToShake");
            e.printStackTrace();
            returnType = 2L;
        }
        return returnType;
    }

    public ArrayList<IncomingRequest> pullIncomingShakes() {
        ArrayList<IncomingRequest> shakeList = new ArrayList<IncomingRequest>();
        try {
            shakeList = apiClient.pullIncomingShakes();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullIncomingShakes");
            e.printStackTrace();
            shakeList = null;
        }
        return shakeList;
    }

    public ArrayList<Triple<Long, Integer, Date>> pullShakeRequests() {
        ArrayList<Triple<Long, Integer, Date>> shakeRequests = new ArrayList<Triple<Long, Integer, Date>>();
        try {
            shakeRequests = apiClient.pullShakeRequests();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullShakeRequests");
            e.printStackTrace();
            shakeRequests = null;
        }
        return shakeRequests;
    }

    /**
     * Built by ModelListBuilder from this service and the coordinates, which may both be null;
     * null on failure.
     */
    public ArrayList<LookAroundResult> requestLookAround(Double lat, Double lng) {
        ArrayList<LookAroundResult> checkinList = null;
        try {
            checkinList = ModelListBuilder.buildChatEntries(this, lat, lng);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during requestLookAround");
            e.printStackTrace();
            checkinList = null;
        }
        return checkinList;
    }

    /**
     * Null on failure; the placeholder object is always replaced.
     */
    public LookAroundSettings pullLookAroundSettings() {
        LookAroundSettings lookAroundSettings = new LookAroundSettings();
        try {
            lookAroundSettings = apiClient.pullLookAroundSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullLookAroundSettings");
            e.printStackTrace();
            lookAroundSettings = null;
        }
        return lookAroundSettings;

    }

    public boolean updateLookAroundSettings(LookAroundSettings lookAroundSettings) {
        boolean success = false;
        try {
            success = apiClient.updateLookAroundSettings(lookAroundSettings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateLookAroundSettings");
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Used by task 59; false on an exception as well as on refusal.
     */
    public boolean sendShakeRequest2(long userId, int siteId, String message) {
        boolean success = false;
        try {
            success = apiClient.sendShakeRequest2(userId, siteId, message);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during sendShakeRequest");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Null on failure, which makes the pull-and-store helper return false.
     */
    public ArrayList<IncomingRequest> pullLookAroundRequests() {
        ArrayList<IncomingRequest> lookAroundRequests = new ArrayList<IncomingRequest>();
        try {
            lookAroundRequests = apiClient.pullLookAroundRequests();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullLookAroundRequests");
            e.printStackTrace();

            lookAroundRequests = null;
        }
        return lookAroundRequests;
    }

    public boolean replyToLookAroundRequest(long friendUserId, int friendSiteId, int messageReturnType) {
        boolean success = false;
        try {
            success = apiClient.replyToLookAroundRequest(friendUserId, friendSiteId, messageReturnType);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during replyToLookAroundRequest");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Null on failure.
     */
    public ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> pullMoments(Long authorUserId, Integer authorSiteId, Date fromTS, Date till) {
        ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> wall = null;
        try {
            wall = apiClient.pullMoments(authorUserId, authorSiteId, fromTS, till);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullMoments");
            e.printStackTrace();

        }
        return wall;
    }

    /**
     * Server id pair of the new moment, or null when the call throws; task 26 stores it on the
     * local row.
     */
    public Pair<Long, Integer> createMoment(String text, ArrayList<Pair<Long, Integer>> visibleFor, boolean anyoneCanComment, boolean attachLocation, Double latitude, Double longitude) {
        Pair<Long, Integer> momentId = null;
        try {
            momentId = apiClient.createMoment(text, visibleFor, anyoneCanComment, attachLocation, latitude, longitude);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during createMoment");
            e.printStackTrace();

        }
        return momentId;
    }

    /**
     * Server id pair for the comment, or null; task 28 writes it onto the local comment.
     */
    public Pair<Long, Integer> createComment(long momentUserId, int momentSiteId, String message) {
        Pair<Long, Integer> comment = null;
        try {
            comment = apiClient.createComment(momentUserId, momentSiteId, message);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during createComment");
            e.printStackTrace();

        }
        return comment;
    }

    /**
     * False on an exception, which makes task 30 roll back its optimistic like.
     */
    public boolean createLike(long momentUserId, int momentSiteId) {
        boolean success = false;
        try {
            success = apiClient.createLike(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during createLike");
            e.printStackTrace();

        }
        return success;
    }

    public boolean deleteMoment(long momentUserId, int momentSiteId) {
        boolean success = false;
        try {
            success = apiClient.deleteMoment(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during deleteMoment");
            e.printStackTrace();

        }
        return success;
    }

    public boolean deleteComment(long commentUserId, int commentSiteId) {
        boolean success = false;
        try {
            success = apiClient.deleteComment(commentUserId, commentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during deleteComment");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Null on failure; synchronizeMoment stores whatever is returned as the moment's comments.
     */
    public ArrayList<Moment.Comment> pullComments(long momentUserId, int momentSiteId) {
        ArrayList<Moment.Comment> comments = null;
        try {
            comments = apiClient.pullComments(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullComments");
            e.printStackTrace();

        }
        return comments;
    }

    public boolean deleteLike(long momentUserId, int momentSiteId) {
        boolean success = false;
        try {
            success = apiClient.deleteLike(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during deleteLike");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Null ids fail inside the try and give null.
     */
    public Pair<Moment, ArrayList<Pair<Long, Integer>>> pullMoment(final Long momentUserId, final Integer momentSiteId) {
        Pair<Moment, ArrayList<Pair<Long, Integer>>> moment = null;
        try {
            moment = apiClient.pullMoment(momentUserId.longValue(), momentSiteId.intValue());
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullMoments");
            e.printStackTrace();

        }
        return moment;
    }

    public Profile pullProfile(long userId, int siteId) {
        Profile profile = null;
        try {
            profile = apiClient.pullProfile(userId, siteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullProfile");
            e.printStackTrace();

        }
        return profile;
    }

    public boolean changeAvatar(long avatarUserId, int avatarSiteId) {
        boolean success = false;
        try {
            success = apiClient.changeAvatar(avatarUserId, avatarSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during changeAvatar");
            e.printStackTrace();

        }
        return success;
    }

    public boolean changeStatus(String status) {
        boolean success = false;
        try {
            success = apiClient.changeStatus(status);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during changeStatus");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Triples of picture, file id and file site id; the callers pass the picture kind as the third
     * argument.
     */
    public ArrayList<Triple<Picture, Long, Integer>> pullPictures(long userId, int siteId, int maxPicturesCount) {
        ArrayList<Triple<Picture, Long, Integer>> pictures = null;
        try {
            pictures = apiClient.pullPictures(userId, siteId, maxPicturesCount);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullPictures");
            e.printStackTrace();

        }
        return pictures;
    }

    public ArrayList<Triple<Long, Integer, Date>> pullSexyRequests() {
        ArrayList<Triple<Long, Integer, Date>> sexyRequestList = new ArrayList<Triple<Long, Integer, Date>>();
        try {
            sexyRequestList = apiClient.pullSexyRequests();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullSexyRequests");
            e.printStackTrace();

            sexyRequestList = null;
        }
        return sexyRequestList;
    }

    public boolean addPicture(int pictureType, String description, String keyword, String helptext, long ts, int encrypted, byte[] imageData) {
        boolean success = false;
        try {
            success = apiClient.addPicture(pictureType, description, keyword, helptext, ts, encrypted, imageData);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during addPicture");
            e.printStackTrace();

        }
        return success;
    }

    public boolean updateProfile(Profile profile) {
        boolean success = false;
        try {
            success = apiClient.updateProfile(profile);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateProfile");
            e.printStackTrace();

        }
        return success;
    }

    public DisplayOptions pullChatSettings() {
        DisplayOptions displayOptions = null;
        try {
            displayOptions = apiClient.pullChatSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during ChatSettings");
            e.printStackTrace();
            displayOptions = null;
        }
        return displayOptions;
    }

    public boolean updateChatSettings(DisplayOptions displayOptions) {
        boolean success = false;
        try {
            success = apiClient.updateChatSettings(displayOptions);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateChatSettings");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Id pairs of blocked users, or null; tasks 64 and 65 replace the stored list with it.
     */
    public ArrayList<Pair<Long, Integer>> pullBlockedUsers() {
        ArrayList<Pair<Long, Integer>> blockedUsers = null;
        try {
            blockedUsers = apiClient.pullBlockedUsers();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullBlockedUsers");
            e.printStackTrace();

            blockedUsers = null;
        }
        return blockedUsers;
    }

    public boolean purchaseAddon(int addonId, byte[] receipt) {
        boolean success = false;
        try {
            success = apiClient.purchaseAddon(addonId, receipt);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during purchaseAddon");
            e.printStackTrace();

        }
        return success;
    }

    public at.g4g.shakeit.model.NotificationSettings pullNotificationSettings() {
        at.g4g.shakeit.model.NotificationSettings notificationSettings = null;
        try {
            notificationSettings = apiClient.pullNotificationSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullNotificationSettings");
            e.printStackTrace();
            notificationSettings = null;
        }
        return notificationSettings;
    }

    /**
     * The settings object is changed in place before it is sent, so any caller holding it sees the
     * cleared fields.
     */
    public boolean updateNotificationSettings(at.g4g.shakeit.model.NotificationSettings notificationSettings) {
        boolean success = false;

        if (notificationSettings.isLimitByTime()) {
            notificationSettings.setStartTime(null);
            notificationSettings.setEndTime(null);
        }

        if (notificationSettings.getType() != NotificationSettings.TYPE_SILENT) {
            notificationSettings.setSoundName((String) null);
            notificationSettings.setSoundVolume((Integer) null);
        }

        try {
            success = apiClient.updateNotificationSettings(notificationSettings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateNotificationSettings");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Counters that task 84 copies into preferences; null on failure.
     */
    public Counters pullUsageStatistics() {
        Counters usageStatistics = null;
        try {
            usageStatistics = apiClient.pullUsageStatistics();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullUsageStatistics");
            e.printStackTrace();

            usageStatistics = null;
        }
        return usageStatistics;
    }

    /**
     * First registration step used by task 45; false on an exception.
     */
    public boolean startAccountCreation(byte[] publicKey, byte[] salt, String gcmRegistrationId, String deviceId) {
        boolean success = false;
        try {
            success = apiClient.startAccountCreation(publicKey, salt, gcmRegistrationId, deviceId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during startAccountCreation");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Pair whose first element is stored as the password and second as the username by task 77;
     * null on failure.
     */
    public Pair<String, String> recoverExistingAccount(String publicKey, String secretKey) {
        Pair<String, String> recoveredAccount = null;
        try {
            recoveredAccount = apiClient.recoverExistingAccount(publicKey, secretKey);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during recoverExistingAccount");
            e.printStackTrace();

        }
        return recoveredAccount;
    }

    /**
     * Pair stored the same way by task 78; null on failure.
     */
    public Pair<String, String> attemptAccountCreation(String publicKey, String secretKey, int year, String firstName, Date dob, String lastName, String userName) {
        Pair<String, String> newAccount = null;
        try {
            newAccount = apiClient.attemptAccountCreation(publicKey, secretKey, year, firstName, dob, lastName, userName);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during attemptAccountCreation");
            e.printStackTrace();

        }
        return newAccount;
    }

    /**
     * Updates the client code level on the server.
     *
     * @return true if successful
     */
    public boolean updateClientCodeLevel() {
        boolean success = false;
        try {
            int verCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // success means only that the client call did not throw.
        try {
            apiClient.updateClientCodeLevel();
            success = true;
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during update client code level");
            e.printStackTrace();

        }
        return success;
    }

    public boolean updateGroupNotificationSettings(ContactNotificationSettings settings, long groupUserId, int groupSiteId) {
        boolean success = false;

        try {
            success = apiClient.updateGroupNotificationSettings(groupUserId, groupSiteId, settings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateGroupNotificationSettings");
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Full sync. It marks a sync as running, counts itself in failureCount, then runs the steps in
     * order: group notification settings, own user data, chat list, look-around, roster, shakes
     * and notification settings. Each step catches its own failures, so one failing step does not
     * stop the rest; the flags are reset in finally.
     */
    public boolean synchronize2() {
        Log.d("ShakeItService", "synchronize()");

        ++failureCount;

        Preferences pref = ServiceLocator.getPreferences(getApplicationContext());
        pref.setSyncRunning(true);

        try {

            Pair<Long, Integer> loginId = appPreferences.getLoginPair();

            pullGroupNotificationSettings();

            pullOwnUserData(loginId);

            // Synchronize Chat List
            syncChatList();

            // Synchronize Look Around
            syncLookAround();

            // Synchronize Roster
            syncRoster();

            // Synchronize Shakes
            syncShakes();

            syncNotificationSettings();

            // Reached whenever no exception escaped the steps, so the return value is always true.
            return true;

        } finally {
            failureCount -= 1;
            pref.setSyncRunning(false);
        }
    }

    private void syncNotificationSettings() {
        try {
            NotificationSettings notificationSettings = pullNotificationSettings();
            if (notificationSettings != null) {
                Log.d("ShakeItService", "pulled notification settings: " + notificationSettings);
                database.saveNotificationSettings(notificationSettings);
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Pull NotificationSettings failed");
        }
    }

    /**
     * Incoming shakes and old shakes are independent; a failure in one does not skip the other.
     */
    private void syncShakes() {
        try {
            pullAndStoreIncomingShakes();
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Incoming-Shakes failed");
        }
        try {
            ArrayList<Checkin> oldShakes = pullOldShakes();
            if (oldShakes != null) {
                Log.d("ShakeItService", "pullOldShakes: success!");
                for (Checkin found : oldShakes) {
                    Log.d("ShakeItService", "   " + found.getUserId() + ", " + found.getSiteId());
                }
                database.replaceOldShakes(oldShakes);
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Pull Old Shakes failed");
        }
    }

    /**
     * For each contact, the date from deletePictureDate is stored through updateFriendsSinceDate
     * before the user is saved; then both contact settings records are pulled for all contacts.
     */
    private void syncRoster() {
        try {
            ArrayList<IUser> users = syncContactsWithPermission();
            if (users == null) {
                Log.e("ShakeItService", "Error during syncRoster!");
            }
            if (users != null) {
                for (IUser sUser : users) {
                    Date ts = deletePictureDate(sUser.getUserId().longValue(), sUser.getSiteId().intValue());
                    database.updateFriendsSinceDate(sUser.getUserId().longValue(), sUser.getSiteId().intValue(), ts);
                    database.saveUser(sUser);
                }

                pullContactSettings(users);
            } else {
                Log.e("ShakeItService", "Cannot sync contact settings because earlier roster sync failed!");
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Roster-Entries failed");
        }
    }

    private void syncLookAround() {
        try {
            LookAroundSettings lookAroundSettings = pullLookAroundSettings();
            if (lookAroundSettings != null) {
                if (database.saveLookAroundSettings(lookAroundSettings)) {
                    Log.d("ShakeItService", "successfully pulled look around settings!");
                }
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Pull Look Around Settings failed");
        }
        try {
            ArrayList<LookAroundResult> lookAroundResults = requestLookAround(null, null);
            if (lookAroundResults != null) {
                Log.d("ShakeItService", "requestLookAround success!");
                for (LookAroundResult found : lookAroundResults) {
                    Log.d("ShakeItService", "   " + found.toString());
                }
                database.replaceLookAroundResults(lookAroundResults);

                // A user whose fetch returns null is skipped. An exception here ends the loop for
                // all remaining users, but pullAndStoreLookAroundRequests still runs.
                for (final LookAroundResult user : lookAroundResults) {
                    User newUser = fetchAndStoreUser(user.getUserId().longValue(), user.getSiteId().intValue());
                    if (newUser != null) {
                        fetchUserAvatar(newUser);
                        database.saveUser((IUser) newUser);
                    }

                }

            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Look Around failed");
        }
        try {
            pullAndStoreLookAroundRequests();
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Look Around Requests failed");
        }
    }

    private void syncChatList() {
        try {
            pullAndStoreOpenChats();
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Chat List failed");
        }
    }

    /**
     * Pulls the chat list, stores it and brings each chat's messages up to date. False when the
     * list cannot be pulled or a chat's messages fail.
     */
    private boolean synchronizeChats() {
        ArrayList<Chat> chats = pullOpenChats();
        if (chats == null)
            return false;
        database.saveChats(chats);
        boolean success = true;
        // The sync call comes first in the expression, so every chat is synced even after an
        // earlier failure; a single false makes the result false.
        for (Chat chat : chats)
            success = synchronizeChatMessages(chat, null, Utils.createDefaultVisit(), true) && success;
        return success;
    }

    /**
     * Refreshes every group chat of the pulled chat list with its members. False when the list
     * cannot be pulled.
     */
    private boolean synchronizeGroups() {
        ArrayList<Chat> chats = pullOpenChats();
        if (chats == null)
            return false;
        for (Chat chat : chats)
            if (chat.getType() == 1)
                refreshGroup(chat.getUserId(), chat.getSiteId());
        return true;
    }

    /**
     * Pulls both contact settings records of every roster contact. False when the roster cannot
     * be read.
     */
    private boolean pullContactSettings() {
        ArrayList<IUser> contacts = syncContacts();
        if (contacts == null)
            return false;
        pullContactSettings(contacts);
        return true;
    }


    /**
     * Own user, chat settings, profile, the three picture kinds and the visitors, each in its own
     * try so a failure moves on to the next part. Returns the user, or null if it could not be
     * fetched.
     */
    private User pullOwnUserData(Pair<Long, Integer> id) {
        User owner = null;
        // get own user information
        try {
            owner = getUser(id.first, id.second);

            if (owner == null) {
                Log.e("ShakeItService", "Can't fetch my own user information from the server! " + id.toString());
            }
            else {
                this.fetchUserAvatar(owner);
                database.saveUser(owner);
            }

            DisplayOptions displayOptions = pullChatSettings();
            if (database.saveChatSettings(displayOptions)) {
                Log.d("ShakeItService", "pull chat settings success");
            }

        }
        catch (Exception e) {
            Log.e("ShakeItService", "Get Own Info Failed");
        }
        // pull own profile
        try {

                Profile profile = pullProfile(id.first, id.second);
                // owner may be null here when its fetch failed; replaceProfile receives it
                // unchanged.
                if (profile != null && database.replaceProfile(profile, owner)) {
                    Log.d("ShakeItService", "Pull Profile Done");
                }

        }
        catch (Exception e) {
            Log.e("ShakeItService", "Pull Profile failed");
        }


        // Kinds 1, 2 and 3 share one try, so a failure skips the kinds after it.
        try {
            synchronizeProfilePictures(id.first, id.second, 1);
            synchronizeProfilePictures(id.first, id.second, 2);
            synchronizeProfilePictures(id.first, id.second, 3);
        }
        catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Profile Pictures failed");
        }
        try {
            syncVisitors();
        }
        catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Visitors failed");
        }
        return owner;
    }

    /**
     * Ids 0 and 0 address the own group notification settings; the pulled list is saved as it is,
     * null included.
     */
    private void pullGroupNotificationSettings() {
        // update my group notification settings
        try {
            ArrayList<ContactNotificationSettings> groupNotificationSettings = pullGroupNotificationSettings(0L, 0);
            database.saveGroupNotificationSettings(groupNotificationSettings, 0L, 0);
        }
        catch (Exception e) {
            Log.e("ShakeItService", "Pull group notification settings failed");
        }

    }

    /**
     * Both records are pulled for each contact. They are saved only when the first one arrived,
     * and the second may be null.
     */
    private void pullContactSettings(ArrayList<IUser> contacts) {

        for (IUser contact : contacts) {
            Log.d("ShakeItService", "Pulling contact settings for user " + contact);
            ContactSettings response = pullContactSettings(contact.getUserId(), contact.getSiteId());
            ContactSettings someoneElsesResponse = pullContactSettingsRecord(contact.getUserId(), contact.getSiteId());
            if (response == null) {
                Log.e("ShakeItService", "Error pulling contact settings for user " + contact);
            }
            else {

                database.saveContactSettings(contact.getUserId(), contact.getSiteId(), response, "contact_setting");
                database.saveContactSettings(contact.getUserId(), contact.getSiteId(), someoneElsesResponse, "someone_elses_contact_setting");
            }
        }
    }



    /**
     * Pulls incoming shakes, fetches each distinct sender once with avatar, then replaces the
     * stored list. Senders are keyed as "id:site"; three shakes from 5:1 and one from 6:1 lead to
     * two fetches.
     */
    protected boolean pullAndStoreIncomingShakes() {
        ArrayList<IncomingRequest> response = pullIncomingShakes();
        if (response == null) {
            Log.e("ShakeItService", "Error during pullIncomingShakes!");
            return false;
        }
        Log.d("ShakeItService", "pullIncomingShakes success!");
        for (IncomingRequest message : response)
            Log.d("ShakeItService", "    " + message.getUserId() + ", " + message.getSiteId() + ", " + message.getText() + ", " + message.getDate());
        HashMap<String, Boolean> usersFetched = new HashMap<>();

        for (IncomingRequest message : response) {
            String userKey = String.valueOf(message.getUserId()) + ":" + String.valueOf(message.getSiteId());
            if (!usersFetched.containsKey(userKey)) {
                User user = fetchAndStoreUser(message.getUserId(), message.getSiteId());
                if (user != null) {
                    fetchUserAvatar(user);
                    database.saveUser(user);
                }
                usersFetched.put(userKey, true);
            }
        }

        boolean success;

        success = database.replaceIncomingShakes(response);

        return success;
    }



    /**
     * Replaces the stored secret-picture requests with the server list; false when the pull
     * failed.
     */
    protected boolean pullIncomingSexyRequests() {
        ArrayList<Triple<Long, Integer, Date>> response = pullSexyRequests();
        if (response == null) {
            Log.e("ShakeItService", "Error during pullIncomingSexyRequests!");
            return false;
        }
        Log.d("ShakeItService", "pullIncomingSexyRequests success!");
        for (Triple<Long, Integer, Date> incomingSexy : response) {
            Log.d("ShakeItService", "    " + incomingSexy.first + ", " + incomingSexy.second);
        }

        boolean success;

        success = database.replaceIncomingSexyRequests(response);

        return success;
    }


    /**
     * Replaces the stored look-around requests with the server list without fetching their
     * senders; false when the pull failed.
     */
    protected boolean pullAndStoreLookAroundRequests() {
        ArrayList<IncomingRequest> response = pullLookAroundRequests();
        if (response == null) {
            Log.e("ShakeItService", "Error during pullLookAroundRequests!");
            return false;
        }
        Log.d("ShakeItService", "pullLookAroundRequests success!");
        for (IncomingRequest message : response)
            Log.d("ShakeItService", "    " + message.getUserId() + ", " + message.getSiteId() + ", " + message.getText() + ", " + message.getDate());


        boolean success;

        success = database.replaceLookAroundRequests(response);

        return success;
    }



    /**
     * Replaces the stored shake request keys with the server list; false when the pull failed.
     */
    protected boolean pullAndStoreShakeRequests() {
        ArrayList<Triple<Long, Integer, Date>> response = pullShakeRequests();
        if (response == null) {
            Log.e("ShakeItService", "Error during pullShakeRequests!");
            return false;
        }
        Log.d("ShakeItService", "pullShakeRequests success!");
        for (Triple<Long, Integer, Date> shakeRequest : response) {
            Log.d("ShakeItService", "    " + shakeRequest.first + ", " + shakeRequest.second + ", " + shakeRequest.third);
        }


        boolean success;

        success = database.replaceIncomingShakeKeys(response);

        return success;
    }




    /**
     * Refreshes what a chat points at: a user for type 0, a group with members for type 1, nothing
     * for other types; then it optionally pulls the messages. Always returns true, whatever the
     * message sync reported.
     */
    protected boolean processChatUpdate(Chat chat, boolean pullMessages) {
        if (chat.getType() == 0) {
            User user = getUser(chat.getUserId(), chat.getSiteId());
            if (user != null) {
                Log.d("ShakeItService", "Info for user chat " + chat.toString() + ":");
                Log.d("ShakeItService", "   " + user.toString());
                fetchUserAvatar(user);
                if (!database.saveUser(user))
                    Log.e("ShakeItService", "updateUser failed!");
            }
            else {
                Log.e("ShakeItService", "getUserInfo failed! " + chat.getUserId() + ", " + chat.getSiteId());
            }
        }
        else if (chat.getType() == 1) {
            refreshGroup(chat.getUserId(), chat.getSiteId());
        }

        if (pullMessages) {
            synchronizeChatMessages(chat, null, Utils.createDefaultSettings(), true);
        }

        return true;
    }
    /**
     * Pulls the chat list, stores it and refreshes every chat with its messages. Because
     * processChatUpdate returns true, the result is false only when the list could not be pulled.
     */
    protected boolean pullAndStoreOpenChats() {

        ArrayList<Chat> chats = pullOpenChats();
        if (chats == null) {
            Log.e("ShakeItService", "Error during pullOpenChats!");
            return false;
        }
        Log.d("ShakeItService", "pullOpenChats success!");
        for (Chat chat : chats)
            Log.d("ShakeItService", "   Chat: " + chat.toString());

        database.saveChats(chats);

        boolean success = true;

        for (Chat chat: chats) {
            boolean result = processChatUpdate(chat, true);
            success = success && result;
        }

        return success;
    }



    /**
     * Applies the server's read interactions between two dates. One-to-one chats pass each matched
     * message and its read time to getMessageReaders. Group chats add a read receipt for the
     * reader and mark the message read if all members have it. An entry without a matching local
     * message fails with an exception that is printed, and the rest continue. Always returns true.
     */
    protected boolean syncMessageSeenTimestamps(Chat chat, Date fromDate, Date toDate) {
        Log.d("ShakeItService", "Start syncing Message Seen Timestamp");

        if (chat.getType() == 0) {
            ArrayList<Interaction> seenresponse2 = pullLastSeenTimestamp(chat.getUserId(), chat.getSiteId(), chat.getType(), fromDate, toDate);

            if (seenresponse2 != null)
            for (Interaction e : seenresponse2) {

                try {
                    Message d = database.getMessageByIds(e.getId(), e.getType());

                    database.getMessageReaders(d.getId(),
                            e.getDate().getTime()
                    );
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }

        }

        else {
            ArrayList<Interaction> seenresponse2 = pullLastSeenTimestamp(chat.getUserId(), chat.getSiteId(), chat.getType(), fromDate, toDate);

            if (seenresponse2 != null) {
                for (Interaction e : seenresponse2) {
                    Long msgId, userId, readtDate;
                    try {
                        Log.d("blabla2", ""  + e.getDate()+ "      " + e.getUserId() );

                        msgId = database.getMessageByIds(e.getId(), e.getType()).getId();
                        userId = database.getUserByUserId(e.getUserId(),e.getSiteId()).getId();
                        readtDate = e.getDate().getTime();

                        database.addReadReceipt(
                                userId,
                                chat.getId(),
                                readtDate,
                                e.getUserId(),
                                e.getSiteId(),
                                msgId
                        );

                        database.markReadIfAllReceivedById(chat.getId(), e.getUserId(), e.getSiteId(), msgId, e.getDate().getTime());

                    } catch (Exception NPE) {
                        NPE.printStackTrace();
                    }
                }
            }
        }

        return true;

    }


    /**
     * Pulls a chat's messages between bottomDate and topDate. A given startdate becomes the
     * bottom, with no top. Otherwise the server picks a bottom yielding "messages_load_count"
     * messages up to topDate; with limit set, topDate is the chat start date stored by the
     * previous sync, 0 meaning none. After saving, a computed bottom triggers the seen-timestamp
     * sync and becomes the new stored start date. Attachments are fetched last, and their result
     * is returned.
     */
    public boolean synchronizeChatMessages(Chat chat, Date startdate, Visit visit, boolean limit){


        Date bottomDate = null;
        Date topDate = null;

        if(startdate!=null){
            bottomDate = startdate;
            Log.d("ShakeItService","Pulling Messages from: " + bottomDate);
            }
        else {
            if(!limit) {
                bottomDate = pullStartDateMessage(chat.getUserId(), chat.getSiteId(), chat.getType(), topDate, appPreferences.getInteger("messages_load_count"));
                } else {
                Long lastpull =  database.getChatStartDate(chat.getId());

                // Example: a stored value of 1,700,000,000,000 ms becomes a topDate at that
                // instant, while 0 leaves topDate null.
                if (lastpull!=0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(lastpull);
                    topDate = cal.getTime();
                }
                if(topDate==null)
                    Log.d("ShakeItService","synchronizeChatMessages: chat doesn't exist yet in our database, fetching messages: " + chat.toString());
                else
                    Log.d("ShakeItService","synchronizeChatMessages: fetching only messages to: " + topDate.toString() + " for chat: " + chat.toString());

                bottomDate = pullStartDateMessage(chat.getUserId(), chat.getSiteId(), chat.getType(), topDate, appPreferences.getInteger("messages_load_count"));
            }

        }

        ArrayList<Message> messages = new ArrayList<>();


        messages = pullMessages(chat, bottomDate, topDate);

        // A failed pull returns false before anything is saved or the start date changes.
        if (messages == null) {
            Log.e("ShakeItService", "synchronizeChatMessages: Error pulling messages for chat " + chat.toString());
            return false;
        }

        Log.d("ShakeItService", "synchronizeChatMessages: Success pulling messages for chat " + chat.toString());

        database.saveMessages(Utils.toIMessages(messages), chat, visit);



        // Skipped when the caller gave a start date, as task 43 does.
        if (bottomDate != null && startdate == null) {

            try {
                syncMessageSeenTimestamps(chat, bottomDate, topDate);
            }catch (Exception e){
                e.printStackTrace();
            }
            // sobald einmal synchronisiert wird oder die syncMessageSeenTimestamps funktion ausgeführt wurde, setzen wir als topdate.
            database.setChatStartDate(chat.getId(), bottomDate.getTime());
        }

        boolean success = downloadMessageAttachments(messages);

        return success;
    }


    /**
     * Downloads the files of file-carrying messages (content types 2, 3, 4, 5 and 8). The content
     * begins with the file id and site id. An existing complete attachment is skipped, a known
     * file record is linked, and otherwise a new record is downloaded. Any exception stops the
     * loop and returns false.
     */
    private boolean downloadMessageAttachments(ArrayList<Message> messages) {
        boolean success = false;

        try {

            for (Message message : messages) {
                if (message.getContentType() != 3 && message.getContentType() != 2 && message.getContentType() != 4 && message.getContentType() != 8 && message.getContentType() != 5)
                    continue;

                // the content holds the file id followed by the file site id
                ByteBuffer byteBuffer = ByteBuffer.allocate(message.getContent().length).put(message.getContent());
                ((Buffer) byteBuffer).rewind();
                // Calling rewind through Buffer binds to Buffer.rewind, which every runtime has.
                // The byte order only affects the reads that follow, so setting it after the
                // rewind is enough.
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Example: content starting 01 00 00 00 00 00 00 00 02 00 00 00 reads as file id 1
                // and site id 2.
                long fileId = byteBuffer.getLong();
                int fileSiteId = byteBuffer.getInt();

                // check if we already have the file in the database
                Attachment existingAttachment = database.getAttachment(message);

                // File info is fetched for every file message, even when its attachment later
                // turns out to be complete.
                Log.d("ShakeItService","synchronizeChatMessages: requesting file info for fileId = " + fileId + ", fileSiteId = " + fileSiteId);

                // get file info to see filesize
                FileInfo info = getFileInfo(fileId, fileSiteId);

                if (info == null) {
                    Log.e("ShakeItService","synchronizeChatMessages: can't get file info for fileId = " + fileId + ", fileSiteId = " + fileSiteId);
                    continue;
                }

                Log.d("ShakeItService","synchronizeChatMessages: attachment file info: " + info.toString());
                Log.d("ShakeItService","synchronizeChatMessages: message: " + message.toString());


                if (existingAttachment != null) {
                    File checkFile = new File(existingAttachment.getFile().getFullPath(this));

                    // Complete needs status 100, an existing file, and a server size equal to the
                    // file's length; otherwise the file is downloaded again.
                    if (!(existingAttachment.getFile().getStatus() == 100 && checkFile.exists() && info.fileSize == checkFile.length())) {
                        Log.w("ShakeItService", "synchronizeChatMessages: message has an attachment record in the database, but seems to be incomplete. Redownloading. (message = " + message.toString() + ")");
                    } else {
                        Log.d("ShakeItService","synchronizeChatMessages: message already has a complete attachment, skipping download (message = " + message.toString() + ")");
                        continue;
                    }
                }

                StoredFile file = database.getFileByFileId(fileId, fileSiteId);

                // Any stored record for the id pair is linked, whatever its status, and no
                // download starts.
                if (file != null) {
                    Log.d("ShakeItService", "synchronizeChatMessages: attachment file already downloaded from somewhere else. Not downloading it.");
                    // Attachment kinds by content type: 3 to 0, 5 to 1, 2 to 2, 4 to 3, 8 to 4.
                    int type = -1;
                    if (message.getContentType() == 3) {
                        type = 0;
                    } else if (message.getContentType() == 5) {
                        type = 1;
                    } else if (message.getContentType() == 2) {
                        type = 2;
                    } else if (message.getContentType() == 4) {
                        type = 3;
                    } else if (message.getContentType() == 8) {
                        type = 4;
                    }
                    Attachment attachment = new Attachment(message.getId(), type, file);
                    database.upsertAttachment(attachment);
                    continue;
                }

                // Voice messages (type 2) go to storage type 1, all others to 0.
                int storageType = 0;
                if (message.getContentType() == 2) {
                    storageType = 1;
                }

                // MIME by content type: 3 image/jpeg, 2 audio/mpeg, 4 video/mp4, 8 audio/mp3,
                // everything else application/octet-stream.
                String mime = "application/octet-stream";
                if (message.getContentType() == 3) {
                    mime = "image/jpeg";
                } else if (message.getContentType() == 5) {
                    mime = "application/octet-stream";
                } else if (message.getContentType() == 2) {
                    mime = "audio/mpeg";
                } else if (message.getContentType() == 4) {
                    mime = "video/mp4";
                } else if (message.getContentType() == 8) {
                    mime = "audio/mp3";
                }



                // The new record is downloaded with an AttachmentDownloadCallback that ties it to
                // the message; a downloaded image is then registered with the media store.
                file = new StoredFile(fileId, fileSiteId, 0, info.fileSize, storageType, null, false, mime);

                // file doesn't yet exist in database, start downloading it
                java.io.File downloadedFile = downloadFile(file, info, new AttachmentDownloadCallback(this, message));

                // transfer complete, add to gallery if image.
                if (file.getContentType().split("/")[0].equals("image") && downloadedFile != null)
                    addImageToGallery(downloadedFile);
            }

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }





    /**
     * Number of synchronize2 calls currently running.
     */
    public int getFailureCount() {
        return failureCount;
    }


    /**
     * Server time, or null; callers fall back to the device clock.
     */
    public Date pullTimestamp () {
        Date result = null;
        try {
             result = apiClient.getTimestamp();

        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullTimestamp");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Interactions used by syncMessageSeenTimestamps; null on failure.
     */
    public ArrayList<Interaction> pullLastSeenTimestamp(long userId, int siteId, int type, Date startDate, Date endDate){
        ArrayList<Interaction> result = null;
        try {
             result = apiClient.fetchInteractions(userId, siteId, type, startDate, endDate);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullLastSeenTimestamp");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Read confirmation for a message id pair; returns the server's time, or null.
     */
    public Date sendReadConfirmation(long userId, int siteId) {
        Date result = null;
        try {
            result = apiClient.sendReadConfirmation(userId, siteId);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during sendReadConfirmation");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Presence update; false on an exception.
     */
    public boolean wentOnline () {
        boolean result = false;
        try {
            result = apiClient.wentOnline();
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during wentOnline");
            e.printStackTrace();
        }
        return  result;
    }

    public boolean wentOffline () {
        boolean result = false;
        try {
            result = apiClient.wentOffline();
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during wentOffline");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Start date yielding unitcount messages up to startdate; null on failure.
     */
    public Date pullStartDateMessage(Long userId, Integer siteId, int type, Date startdate, int unitcount) {
        Date result = null;
        try {
            result = apiClient.pullStartDateMessage(userId, siteId, type, startdate, unitcount);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullStartDateMessage");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Start date yielding unitcount moments up to startdate; null on failure.
     */
    public Date pullStartDateMoment(Long userId, Integer siteId, Date startdate, int unitcount) {
        Date result = null;
        try {
            result = apiClient.pullStartDateMoment(userId, siteId, startdate, unitcount);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullStartDateMoment");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Used by task 79 before the local text is changed; false on an exception.
     */
    public boolean updateMoment(long moment_id, int moment_id_site, String moment_text) {
        boolean result = false;
        try {
            result = apiClient.updateMoment(moment_id, moment_id_site, moment_text);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during updateMoment");
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Null on failure; the placeholder list is always replaced.
     */
    public ArrayList<Triple<Long, Integer, Date>> pullVisitors() {


        ArrayList<Triple<Long, Integer, Date>> response = new ArrayList<Triple<Long, Integer, Date>>();
        try {
            response = apiClient.pullVisitors();
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during pullVisitors");
            e.printStackTrace();
            response = null;
        }
        return response;
    }


    /**
     * Server-only removal used by task 70.
     */
    public boolean deletePicture(long pictureId, int siteId) {
        boolean result = false;
        try {
            result = apiClient.deletePicture(pictureId, siteId);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during deletePicture");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * The date the roster sync stores as friends-since for each contact; null on failure.
     */
    public Date deletePictureDate(long pictureId, int siteId) {
        Date result = null;
        try {
            result = apiClient.deletePictureDate(pictureId, siteId);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during deletePicture");
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Server side of task 85; the local like follows only on true.
     */
    public boolean createLikePicture(long picture_id, int picture_id_site) {
        boolean result = false;
        try {
            result = apiClient.createLikePicture(picture_id, picture_id_site);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during createLikePicture");
            e.printStackTrace();
        }
        return result;
    }
    public boolean deleteLikePicture(long picture_id, int picture_id_site) {
        boolean result = false;
        try {
            result = apiClient.deleteLikePicture(picture_id, picture_id_site);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during deleteLikePicture");
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Gate for the data wipe in task 89.
     */
    public boolean clearLikePictures() {
        boolean result = false;
        try {
            result = apiClient.clearLikePictures();
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during deleteLikePicture");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Used by task 90; false on an exception.
     */
    public boolean startAccountCreation2(byte[] unlockId, byte[] serverId, String invitationcode, String gender) {
        boolean result = false;
        try {
            result = apiClient.startAccountCreation2(unlockId, serverId, invitationcode, gender);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during startAccountCreation");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Server-side removal; task 102 removes the contact locally only when this returns true.
     */
    public boolean removeContact(long userId, int siteId) {
        boolean result = false;
        try {
            result = apiClient.removeContact(userId, siteId );

        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during remove Contact");
            e.printStackTrace();
        }

        return  result;
    }
}
