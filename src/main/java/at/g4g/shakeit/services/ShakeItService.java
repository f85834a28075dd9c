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

/**
 * Runs every start command as one background task chosen by the "taskId" extra and posts a
 * TaskResult on the default EventBus. A partial wake lock is held until that task completes or is
 * cancelled.
 */
public class ShakeItService extends Service {

    /**
     * Upload callback. onComplete and onError may throw, so a failure to record the upload can end
     * the task.
     */
    public abstract class TransferCallback2 {
        public abstract void onStart();

        public abstract void onProgress(int progress);

        public abstract void onComplete(StoredFile storedFile) throws Exception;

        public abstract void onError(StoredFile storedFile) throws Exception;
    }

    public abstract class DownloadCallback {
        public abstract void onStart(StoredFile storedFile);

        public abstract void onProgress(StoredFile storedFile, int progress);

        public abstract void onComplete(StoredFile storedFile, FileInfo fileInfo);

        public abstract void onError(StoredFile storedFile, String error);
    }

    /**
     * Lets clients bound in the same process call this service instance directly.
     */
    public class LocalBinder extends Binder {
        public ShakeItService getService() {
            return ShakeItService.this;
        }
    }

    /**
     * Static fields are shared by the whole process; appPreferences is reassigned on every
     * onCreate.
     */
    public static Preferences appPreferences = null;
    static public ShakeMePhoneStateListener phoneStateListener = null;
    static public TelephonyManager telephonyManager = null;
    public static ArrayList<Object> pendingObjects = new ArrayList<>();
    ShakeItDatabase database;
    private ServerClient apiClient;
    private long chunkSize;
    private final IBinder binder = new LocalBinder();
    private ArrayList<String> storagePermissions = new ArrayList<>(Arrays.asList(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"}));
    /**
     * One entry per start command: added in onStartCommand and removed in the task's completion
     * callbacks.
     */
    private LinkedList<Integer> pendingIds = new LinkedList<>();
    private int failureCount = 0;

    @Override
    public void onCreate() {
        Log.d("ShakeItService", "onCreate()");

        // get persistently saved preferences
        appPreferences = ServiceLocator.getPreferences(this.getApplicationContext());

        // The chunk size preference must hold a decimal number. Long.valueOf throws otherwise and
        // onCreate fails.
        chunkSize = Long.valueOf(appPreferences.getString("upload_chunksize"));

        database = ShakeItDatabase.getInstance(this);

        // If the trust store cannot be loaded, trusted stays null and is still passed to
        // ServerClient.
        KeyStore trusted = null;
        try {
            char[] passphrase = "shakeit".toCharArray();
            trusted = KeyStore.getInstance("BKS");
            trusted.load(getResources().openRawResource(R.raw.shakeit_trusted_certificates_store), passphrase);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // If the client cannot be built, apiClient stays null. Branches that use it then
            // throw, and the error is reported through the task result.
            apiClient = new ServerClient(this.appPreferences, trusted, getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("ShakeItService", "onDestroy()");
        // onDestroy runs on the main thread, so the close runs on its own thread and does not
        // block there. A null client only throws inside that thread and is logged.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ShakeItService", "onStartCommand()");
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShakeItService.WakeLock");
        Log.d("ShakeItService", "onStartCommand: acquiring wakelock");
        // Each start command creates its own wake lock, which is captured by that command's task.
        // With reference counting off, the single release in the completion callback frees it
        // however many times acquire was called.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        pendingIds.add(startId);

        // One task per start command; its only parameter is the start intent.
        AsyncTask<Intent, Void, TaskResult> task = new AsyncTask<Intent, Void, TaskResult>() {
            @Override
            protected TaskResult doInBackground(Intent... params) {
                Intent intent = params[0];
                TaskResult result = new TaskResult();

                final int taskTypeId = intent.getIntExtra("taskId", -1);
                // The task type is carried in the result's count field, so subscribers of the
                // posted TaskResult can tell which request it answers.
                result.setCount(taskTypeId);

                Log.d("ShakeItService", "Started Service:" + String.valueOf(taskTypeId));

                final Intent resultIntent = intent.getParcelableExtra("resultIntent");

                try {
                    if (taskTypeId == 0) {
                        boolean newData = synchronize2();
                        SharedPreferences prefs = getApplication().getSharedPreferences("ShakeIt", Context.MODE_PRIVATE);
                        // Active only when synchronization brought new data and the "ShakeIt"
                        // preferences do not yet mark a successful app start.
                        if (newData && !prefs.getBoolean("appStartedSuccessfullyBefore", false))
                            result.setActive(true);

                    } else if (taskTypeId == 2) {
                        if (addNotificationToken(intent.getStringExtra("gcmtoken")))
                            result.setActive(true);

                    } else if (taskTypeId == 100) {
                        FileTransferService fileTransferServices = ServiceLocator.getFileTransferService();
                        Integer listenerId = intent.getIntExtra("listenerId", -1);
                        if (listenerId > -1) {
                            DownloadListener listener = (DownloadListener) ItemRegistry.getItem(listenerId);
                        }
                        Long fileId = intent.getLongExtra("fileId", -1);
                        Integer fileSite_id = intent.getIntExtra("fileSiteId", -1);
                        FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                        // The upload runs only when both id extras are present. A missing fileInfo
                        // extra is passed on as null.
                        if ((fileId != -1) && (fileSite_id != -1)) {
                            fileTransferServices.uploadFileV2(getApplicationContext(), new IdPair(fileId, fileSite_id), fileInfo, null);
                        }

                    } else if (taskTypeId == 1) {
                        File avatar = (File) intent.getSerializableExtra("avatarFile");
                        String title = intent.getStringExtra("description");

                        @SuppressWarnings("unchecked")
                        ArrayList<User> members = (ArrayList<User>) intent.getSerializableExtra("contacts");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        /* get the picture */
                        Long pictureId = null;
                        Integer pictureSiteId = null;
                        // The avatar is uploaded before the group exists so its ids can go into
                        // the creation request. The local file is deleted on both outcomes when
                        // requested. An upload failure aborts before any server group is created.
                        if (avatar != null) {
                            StoredFile storedFile = uploadFile(avatar, 1, "image/jpeg", null);
                            if (storedFile != null) {
                                pictureId = storedFile.getFileId();
                                pictureSiteId = storedFile.getFileSiteId();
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
                        // Without group ids from the server the task aborts before anything local
                        // is written.
                        if (info == null)
                            throw new Exception("create groupchat: Error creating the group on the server!");

                        /* get the group into the db */
                        Chat newChat = null;
                        // Errors in the local bookkeeping below are only logged. Invitations are
                        // still sent afterwards.
                        try {
                            Pair<Long, Integer> temp = appPreferences.getLoginPair();
                            User user = database.getUserByUserId(temp.first, temp.second);
                            // The title is passed both as name and as description.
                            Group group = new Group(info.first, info.second, title, title, temp.first, temp.second, pictureId, pictureSiteId,  null);
                            ArrayList<Pair<Long, Integer>> add = new ArrayList<>();
                            for (User i : members) {
                                Log.d("ShakeItService", i.toString());
                                add.add(new Pair<>(i.getUserId(), i.getSiteId()));
                            }
                            database.saveGroup(group, add);

                            // Chat type 1 is used with group ids throughout this service. The chat
                            // is read back by group ids to obtain its database row.
                            newChat = new Chat(1, group.getGroupId(), group.getGroupSiteId());
                            ArrayList<Chat> col = new ArrayList<>();
                            col.add(newChat);
                            database.saveChats(col);

                            newChat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);

                            String msg = String.format(Locale.getDefault(), getString(R.string.message_system_group_created), user.getUsername());
                            // Type 99 is used for every locally generated system line in this
                            // service. Its text is stored as UTF-8 bytes.
                            Message m = new Message(null, null, temp.first, temp.second, 99, msg.getBytes(Charset.forName("UTF-8")), new Date(), false);
                            ArrayList<Message> l = new ArrayList<>();
                            l.add(m);
                            database.saveMessages(Utils.toSerializableList(l), newChat, Utils.createDefaultVisit());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        /* invite the members to the group */
                        for (User i : members) {
                            // A failed invitation is logged and does not stop the others or fail
                            // the task.
                            if (!sendGroupchatInvitation(i.getUserId(), i.getSiteId(), info.first, info.second))
                                Log.e("ShakeItService", "Error inviting a user into the new group: " + i.toString() + ", group: " + info.toString());
                        }

                        // processChatUpdate is called with true after creating a group and with
                        // false after updating one.
                        processChatUpdate(newChat, true);
                        result.setActive(true);

                    } else if (taskTypeId == 99) {
                        MessageStore messageStore = ServiceLocator.getMessageStore();
                        IdPairList pairList = (IdPairList)intent.getSerializableExtra("messageIds");
                        ISerializeableList messageList = apiClient.fetchMessages(pairList.getIds(), pairList.getSiteIds());
                        messageStore.saveList(getApplicationContext(), messageList);

                    } else if (taskTypeId == 23) {
                        Group group = (Group) intent.getSerializableExtra("group");
                        File avatar = (File) intent.getSerializableExtra("avatar");
                        String description = intent.getStringExtra("description");
                        String name = intent.getStringExtra("name");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        // Without a new avatar the group keeps its current picture ids.
                        Long newPictureId = group.getPictureId();
                        Integer newPictureSiteId = group.getPictureSiteId();

                        /* get the picture */
                        if (avatar != null) {
                            StoredFile storedFile = uploadFile(avatar, 1, "image/jpeg", null);
                            if (storedFile != null) {
                                newPictureId = storedFile.getFileId();
                                newPictureSiteId = storedFile.getFileSiteId();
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

                        // The local chat is refreshed only when the server update succeeds.
                        if (updateGroup(group, name, description, newPictureId, newPictureSiteId)) {
                            Chat chat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);
                            processChatUpdate(chat, false);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 3) {
                        long chatId = intent.getLongExtra("chatId", -1);
                        String content = intent.getStringExtra("message");
                        boolean confirmationRequest = intent.getBooleanExtra("requestConfirmation", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendTextMessage(chat, content, confirmationRequest);

                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 6) {
                        long chatId = intent.getLongExtra("chatId", -1);
                        File file = (File) intent.getSerializableExtra("file");
                        boolean confirmation_needed = intent.getBooleanExtra("requestConfirmation", false);
                        String description = intent.getStringExtra("inputDescription");
                        boolean deleteFile = intent.getBooleanExtra("deleteFile", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendPictureMessage(chat, file, confirmation_needed, description);

                        if (resultMessage.isSuccess())
                            result.setActive(true);

                        // The picture file is deleted after the send whether it succeeded or not,
                        // but not when the send throws.
                        if (deleteFile)
                            file.delete();
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 80) {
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
                            // saveMessage runs from both onComplete and onError, so a message and
                            // an attachment record are created for the file even when the upload
                            // reports an error. The same Message instance is shared between this
                            // callback and the messages list.
                            triples.add(uploadFileReturningIds(file, 0, "image/jpeg", new TransferCallback2() {
                                private void saveMessage(StoredFile storedFile) throws Exception {
                                    byte[] thumb = createThumbnail(file);
                                    // file id (8) + file site id (4) + thumbnail
                                    int size = (thumb != null ? thumb.length : 0) + 12;
                                    // Content layout, little-endian: file id (8 bytes), file site
                                    // id (4), description length (4), description bytes, then
                                    // thumbnail bytes. The thumbnail length is not stored; it is
                                    // whatever follows the description. Example: a 2-byte
                                    // description and a 100-byte thumbnail give size = 112 and a
                                    // buffer of 2 + 112 + 4 = 118 bytes, every position filled.
                                    // Missing ids are written as 0, and description bytes use the
                                    // platform default charset.
                                    ByteBuffer bb = ByteBuffer.allocate(descriptions.get(files.indexOf(file)).getBytes().length + size + 4);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.putLong(storedFile.getFileId() == null ? 0L : storedFile.getFileId().longValue());
                                    bb.putInt(storedFile.getFileSiteId() == null ? 0 : storedFile.getFileSiteId().intValue());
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
                                    message.setType(3);
                                    message.setContent(bb.array());
                                    message.setTimestamp(new Date());
                                    // A contact's custom notification sound wins over the global
                                    // display option sound.
                                    message.setNotificationSound(contactSettings.hasCustomNotificationSound() ? contactSettings.getNotificationSound() : displayOptions.getNotificationSound());

                                    ArrayList<Message> col = new ArrayList<>();
                                    col.add(message);
                                    Visit v = new Visit(0L, 0, 1, confirmationRequested ? 1 : 0);

                                    if (!database.saveMessages(Utils.toSerializableList(col), chat, v))
                                        throw new Exception("can't create message record in the DB");
                                    // Without a row id the attachment below could not reference
                                    // its message, so the upload is treated as failed.
                                    if (message.getId() == Defaults.ContentDefaults.nullLong())
                                        throw new Exception("created message record has no _id!");

                                    Attachment att = new Attachment(message.getId(), 0, storedFile);
                                    if (!database.upsertAttachment(att))
                                        throw new Exception("Can't create attachment record in the DB");
                                }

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
                        int counter = 0;
                        // files, messages and triples are matched by position through counter, so
                        // all three lists must keep the same order and length. A file's message is
                        // posted only after all of that file's chunks uploaded.
                        for (File file : files) {
                            Message message = messages.get(counter);
                            Triple<Long, Integer, StoredFile> triple = triples.get(counter);
                            try {
                                uploadChunks(file, triple.first, triple.second, triple.third);
                            } catch (Exception ex) {
                                // On a chunk failure, a message that has a row id gets send state
                                // 2 on its visit, then the exception is rethrown and the remaining
                                // files are abandoned. Earlier files are already sent, and deleted
                                // if requested.
                                if (message.getId() != Defaults.ContentDefaults.nullLong()) {
                                    Visit v = database.getMessageFlags(message.getId());
                                    if (v != null) {
                                        v.setSendState(2);
                                        database.saveMessageFlags(v);
                                    }
                                }
                                throw ex;
                            }
                            Log.d("ShakeItService", "sendMessageWithAttachment: successful file upload to the server!");
                            /* post message to the server */
                            resultMessage = sendMessage(chat, message, confirmationRequested);
                            if (deleteFile)
                                file.delete();
                            counter++;
                        }
                        // Only the last file's send result decides whether the task is active and
                        // is handed back.
                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 21) {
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
                        String position = intent.getStringExtra("pattern");

                        Checkin checkin = sendShake(position);
                        // Only a found user gets the checkin stored and the avatar fetched. A null
                        // checkin or user field access lands in the catch, where only the enabled
                        // flag is set and the result stays inactive.
                        try {
                            User user = fetchAndStoreUser(checkin.getUserId(), checkin.getSiteId());
                            if (user != null) {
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
                        User user = (User) intent.getSerializableExtra("user");
                        String message = intent.getStringExtra("message");

                        long newChatId = sendShakeRequest(user.getUserId(), user.getSiteId(), message);
                        // Only a return value of 1 counts as success. Any other value is handed
                        // back in the result's timestamp field.
                        if (newChatId == 1)
                            result.setActive(true);
                        else
                            result.setTimestamp(newChatId);

                    } else if (taskTypeId == 8) {
                        User user = (User) intent.getSerializableExtra("user");
                        File file = (File) intent.getSerializableExtra("file");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        StoredFile storedFile = uploadFile(file, 0, "image/jpeg", null);
                        file.getAbsolutePath();
                        /* delete the file */
                        if (deleteFile) {
                            file.delete();
                        }
                        // The file is deleted before the upload result is checked, so after a
                        // failure it is already gone if deletion was requested.
                        if (storedFile == null)
                            throw new Exception("changeUserAvatar: error uploading the file to the server!");
                        if (!changeAvatar(storedFile.getFileId(), storedFile.getFileSiteId()))
                            throw new Exception("changeUserAvatar: cannot change avatar on the server!");
                        // The avatar path points at the local location of the uploaded stored
                        // file.
                        user.setAvatarFilename(storedFile.getPath(ShakeItService.this));
                        database.saveUser((IUser) user);
                        result.setActive(true);

                    } else if (taskTypeId == 7) {
                        long userId = intent.getLongExtra("userId", 0);
                        int siteId = intent.getIntExtra("siteId", 0);

                        if (fetchAndStoreUser(userId, siteId) != null)
                            result.setActive(true);

                    } else if (taskTypeId == 9) {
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
                        if (pullIncomingShakes2())
                            result.setActive(true);

                    } else if (taskTypeId == 10) {
                        User user = (User) intent.getSerializableExtra("user");
                        String text = intent.getStringExtra("message");
                        int choice = intent.getIntExtra("verdict", 0);

                        // The reply must return exactly 1, otherwise the task fails before
                        // incoming shakes are refreshed.
                        if (replyToShake(user.getUserId(), user.getSiteId(), choice) != 1)
                            throw new Exception("replyToShake failed!");
                        pullIncomingShakes2();

                        // Build New Chat Object if User Accepted shake
                        if (choice == ShakeItReplyFragment.ACCEPT) {
                            // Only on accept is a type 0 chat with the user created locally and
                            // the new-message toast flag set, here in the default shared
                            // preferences.
                            Chat chat = new Chat(0, user.getUserId(), user.getSiteId());
                            ArrayList<Chat> col = new ArrayList<>();
                            col.add(chat);
                            database.saveChats(col);
                            // Enable Pending Toast for user
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showNewMessageToast", true).commit();
                        }
                        result.setExtra(user);
                        if (text != null)
                            result.setTitle(text);
                        result.setCode(choice);
                        result.setActive(true);

                    } else if (taskTypeId == 12) {
                        double latitude = intent.getDoubleExtra("latitude", 0);
                        double longitude = intent.getDoubleExtra("longitude", 0);
                        Log.d("ShakeItService", "Look ARound Request:  " + String.valueOf(latitude) + "   " + String.valueOf(longitude));
                        long start = System.currentTimeMillis();

                        ArrayList<LookAroundResult> lookAroundResults;
                        // A coordinate of exactly 0 on either axis counts as no position, and both
                        // values are then sent as null.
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
                            if (database.replaceLookAroundResults(lookAroundResults))
                                result.setActive(true);
                            Log.d("ShakeItService", "Update Database with LookAroundResults took us:" + String.valueOf(System.currentTimeMillis() - start));

                            start = System.currentTimeMillis();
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
                        Profile profile = (Profile) intent.getSerializableExtra("profile");
                        String statusMessage = intent.getStringExtra("statusMessage");

                        if (updateProfile(profile)) {

                            // store in db
                            Pair<Long, Integer> idPair = appPreferences.getLoginPair();
                            User user = database.getUserByUserId(idPair.first, idPair.second);

                            // The profile is saved locally before the status change goes to the
                            // server. The && skips the status change if the local save fails, and
                            // the user row is updated only after both succeed.
                            if (database.replaceProfile(profile, user) && changeStatus(statusMessage)) {
                                user.setStatusMessage(statusMessage);
                                if (database.saveUser((IUser) user))
                                    result.setActive(true);
                            }
                        }

                    } else if (taskTypeId == 15) {
                        User user = (User) intent.getSerializableExtra("user");
                        int pictureEntityType = intent.getIntExtra("type", 3);

                        if (synchronizeProfilePicturesVerified(user.getUserId(), user.getSiteId(), pictureEntityType))
                            result.setActive(true);

                    } else if (taskTypeId == 16) {
                        final User user = (User) intent.getSerializableExtra("user");
                        File file = (File) intent.getSerializableExtra("file");
                        final int type = intent.getIntExtra("type", 3);
                        final String title = intent.getStringExtra("title");
                        final String description = intent.getStringExtra("description");
                        final String tags = intent.getStringExtra("tags");
                        final byte[] thumbBytes = intent.getByteArrayExtra("thumbnail");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        final Picture picture = new Picture();

                        // The Picture is filled only inside onComplete, so its stored file stays
                        // null if that callback never ran.
                        final StoredFile storedFile = uploadFile(file, 1, "image/jpeg", new TransferCallback2() {

                            @Override
                            public void onComplete(StoredFile storedFile) {
                                picture.setUserId(user.getUserId());
                                picture.setUserSiteId(user.getSiteId());
                                picture.setTitle(title);
                                picture.setDescription(description);
                                picture.setTags(tags);
                                picture.setStoredFile(storedFile);
                                picture.setThumbnail(thumbBytes);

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
                        // A stored file recorded by the callback is removed when the upload as a
                        // whole returned null.
                        if (storedFile == null) {
                            if (picture.getStoredFile() != null)
                                database.deleteFileStore(picture.getStoredFile());
                            throw new Exception("uploadPicture: error uploading the file to the server!");
                        }
                        if (addPicture(type, title, description, tags, storedFile.getFileId(), storedFile.getFileSiteId(), thumbBytes)) {
                            result.setActive(true);
                        } else {
                            // If the server does not register the picture, its stored file record
                            // is removed before the task fails.
                            database.deleteFileStore(picture.getStoredFile());
                            throw new Exception("uploadPicture: cannot register the uploaded picture with the server!");
                        }

                    } else if (taskTypeId == 82) {
                        Chat chat = (Chat) intent.getSerializableExtra("chat");

                        Visit v = new Visit(0L, 0, 0, 0);
                        synchronizeChatMessages(chat, null, v, true);
                        result.setActive(true);

                    } else if (taskTypeId == 17 || taskTypeId == 18) {
                        // 18: the own user leaves the group, 17: another member is removed
                        long userId = intent.getLongExtra("user_id", 0);
                        Group group = (Group) intent.getSerializableExtra("group");

                        User author = database.getUserById(userId);
                        if (author == null || group == null)
                            throw new Exception("removeGroupMember: invalid or missing parameters!");
                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                        Chat chat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);

                        // Local removal happens only after the server removal succeeds.
                        if (removeGroupMember(author.getUserId(), author.getSiteId(), group.getGroupId(), group.getGroupSiteId())) {
                            database.removeGroupMember(author, group);

                            try {
                                String msg;
                                // When the own user leaves, the local chat row is deleted and the
                                // system line is inserted with the chat object read earlier.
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
                        long newContactId = intent.getLongExtra("userId", 0);
                        int newContactSiteId = intent.getIntExtra("siteId", 0);
                        long groupId = intent.getLongExtra("groupId", 0);
                        int groupSiteId = intent.getIntExtra("groupSiteId", 0);

                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                        Chat chat = database.findChatByTypeAndUser(groupId, groupSiteId, 1);
                        // The new member is read before the invitation; the system line uses its
                        // display name.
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
                        Group group = (Group) intent.getSerializableExtra("group");

                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();

                        Chat chat = database.findChatByTypeAndUser(group.getGroupId(), group.getGroupSiteId(), 1);

                        // The local chat is deleted only after the server deletion succeeds. The
                        // notice is then inserted with the chat object read before.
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
                        int chatType = intent.getIntExtra("type", -1);
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);
                        if (database.deleteChatMessages(chatType, userId, siteId)) {
                            // After clearing, the chat's last message id is reset to 0.
                            database.setLastMessageId(database.findChatByTypeAndUser(userId, siteId, chatType).getRowId(), 0L);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 76) {
                        int chatType = intent.getIntExtra("type", -1);
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);

                        // The server log is cleared first. Local messages are cleared whatever
                        // that returns, and the task is active only if the chat row is also
                        // removed.
                        if (clearChatLog(chatType, userId, siteId)) {
                            database.deleteChatMessages(chatType, userId, siteId);
                            if (database.deleteChat(userId, siteId, chatType)) {
                                database.notifyChatsChanged();
                                result.setActive(true);
                            }
                        }

                    } else if (taskTypeId == 24) {
                        ContactSettings contactSettings = (ContactSettings) intent.getSerializableExtra("contactsettings");
                        User user = (User) intent.getSerializableExtra("user");
                        boolean showMessage = intent.getBooleanExtra("showMessage", true);

                        if (updateContactSettings(user.getUserId(), user.getSiteId(), contactSettings)
                                && database.saveContactSettings(user.getUserId(), user.getSiteId(), contactSettings, "contact_setting")) {
                            // The showMessage extra, default true, is passed through the pending
                            // flag.
                            result.setPending(showMessage);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 25) {
                        NotificationSettings notificationSettings = database.getNotificationSettings();
                        if (updateNotificationSettings(notificationSettings)) {
                            Log.d("ShakeItService", "Successful update of the notification settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 26) {
                        String text = intent.getStringExtra("message");
                        boolean allowComments = intent.getBooleanExtra("canComment", false);
                        boolean tagLocation = intent.getBooleanExtra("isCoordinationPost", false);
                        // Only mode 0 means friends only; a missing extra defaults to 2.
                        boolean forFriendsOnly = intent.getIntExtra("mode", 2) == 0;
                        ArrayList<String> attachments = intent.getStringArrayListExtra("attachments");
                        boolean deleteFile = intent.getBooleanExtra("unlinkFile", false);

                        // prefer the server's timestamp for the new moment
                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                        // The server's clock is preferred for the moment's timestamp; the device
                        // clock is only the fallback.
                        Date serverTimeStamp  = pullTimestamp();
                        if (serverTimeStamp == null) {
                            Log.w("ShakeItService", "Couldn't get server timestamp - using client time!");
                            serverTimeStamp  = new Date();
                        }

                        final Moment moment = new Moment();
                        moment.setUserId(ownId.first);
                        moment.setUserSiteId(ownId.second);
                        moment.setOwnerId(ownId.first);
                        moment.setOwnerSiteId(ownId.second);
                        moment.setText(text);
                        moment.setFriendsOnly(forFriendsOnly);
                        moment.setTimestamp(serverTimeStamp);
                        moment.setCommentsAllowed(allowComments);
                        moment.setLikeCount(0);
                        moment.setLiked(false);
                        // The moment is saved before attachments upload so the attachment
                        // callbacks have its row id. It is saved again once the server returns its
                        // ids. If server creation fails, the local moment stays without server ids
                        // and the result is inactive.
                        database.saveMoment(moment);

                        ArrayList<Pair<Long, Integer>> ids = new ArrayList<>();
                        if (attachments != null)
                            for (String s : attachments) {
                                File file = new File(s);
                                StoredFile storedFile = uploadFile(file, 0, "image/jpeg", new TransferCallback2() {
                                    @Override
                                    public void onComplete(StoredFile storedFile) {
                                        Moment.MomentRef picture = new Moment.MomentRef();
                                        picture.setMomentRowId(moment.getId());
                                        picture.setStoredFile(storedFile);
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
                                // A failed attachment upload is logged and skipped; the moment is
                                // still created with the files that did upload.
                                if (storedFile == null)
                                    Log.e("ShakeItService", "Error uploading " + s + " to the server!");
                                else
                                    ids.add(new Pair<>(storedFile.getFileId(), storedFile.getFileSiteId()));

                            }

                        Double latitude = null;
                        Double longitude = null;
                        if (tagLocation) {
                            // Coordinates are sent only when location tagging was requested.
                            // Otherwise null latitude and longitude go to the server and into the
                            // local moment.
                            latitude = (double) appPreferences.getFloat("latitude");
                            longitude = (double) appPreferences.getFloat("longitude");
                        }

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
                        long id = intent.getLongExtra("momentId", 0);
                        int siteId = intent.getIntExtra("momentSiteId", 0);
                        long pk = intent.getLongExtra("moment_id", -1);

                        if (deleteMoment(id, siteId)) {
                            database.deleteMoment(pk);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 28) {
                        Moment moment = (Moment) intent.getSerializableExtra("moment");
                        String text = intent.getStringExtra("message");

                        Pair<Long, Integer> ownId = appPreferences.getLoginPair();

                        Moment.Comment comment = new Moment.Comment();
                        comment.setText(text);
                        comment.setTimestamp(new Date());
                        comment.setUserId(ownId.first.longValue());
                        comment.setUserSiteId(ownId.second.intValue());

                        // update the database on moment comments
                        moment.getComments().add(comment);
                        database.saveMomentComments(moment.getId(), moment.getComments());

                        Pair<Long, Integer> commentIds = createComment(moment.getMomentId(), moment.getMomentSiteId(), text);
                        // The comment is already stored locally without server ids. On success it
                        // is saved again with them; on failure it stays stored without them.
                        if (commentIds != null) {
                            comment.setCommentId(commentIds.first.longValue());
                            comment.setCommentSiteId(commentIds.second.intValue());

                            // update the database on moment comments
                            database.saveMomentComments(moment.getId(), moment.getComments());

                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 29) {
                        long id = intent.getLongExtra("commentId", 0);
                        int siteId = intent.getIntExtra("commentSiteId", 0);
                        long pk = intent.getLongExtra("comment_id", -1);

                        if (deleteComment(id, siteId)) {
                            database.deleteMomentComment(pk);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 30) {
                        long pk = intent.getLongExtra("moment_id", -1);

                        Moment moment = database.getMoment2(pk);
                        if (moment == null) {
                            Log.e("ShakeItService", "BACKGROUND_TASK_CREATE_LIKE: can\'t find Moment with DB id " + pk + " in the local database!");
                        } else {
                            // temporarily increase the like count
                            moment.setLikeCount(moment.getLikeCount() + 1);
                            // The like is applied locally before the server call and undone if
                            // createLike fails, so the stored count can briefly run ahead of the
                            // server.
                            moment.setLiked(true);
                            database.saveMoment(moment);

                            if (createLike(moment.getMomentId(), moment.getMomentSiteId()))
                                result.setActive(true);
                            else {
                                moment.setLikeCount(moment.getLikeCount() - 1);
                                moment.setLiked(false);
                                database.saveMoment(moment);
                            }
                        }

                    } else if (taskTypeId == 31) {
                        long pk = intent.getLongExtra("moment_id", -1);

                        Moment moment = database.getMoment2(pk);
                        if (moment == null) {
                            Log.e("ShakeItService", "BACKGROUND_TASK_DELETE_LIKE: can\'t find Moment with DB id " + pk + " in the local database!");
                        } else {
                            // temporarily decrease the like count
                            moment.setLikeCount(moment.getLikeCount() - 1);
                            moment.setLiked(false);
                            database.saveMoment(moment);

                            // On failure the count and liked flag are restored so the local copy
                            // matches the server again.
                            if (deleteLike(moment.getMomentId(), moment.getMomentSiteId()))
                                result.setActive(true);
                            else {
                                moment.setLikeCount(moment.getLikeCount() + 1);
                                moment.setLiked(true);
                                database.saveMoment(moment);
                            }
                        }

                    } else if (taskTypeId == 32) {
                        final int type = intent.getIntExtra("contentType", 1);
                        final long itemId = intent.getLongExtra("objectId", -1);
                        final int siteId = intent.getIntExtra("siteId", -1);
                        final int reasonId = intent.getIntExtra("abuseSubtype", 1);
                        final String text = intent.getStringExtra("abuseDesc");

                        if (reportAbuse(type, itemId, siteId, reasonId, text))
                            result.setActive(true);

                    } else if (taskTypeId == 33) {
                        long userId = intent.getLongExtra("userId", 0);
                        int userSiteId = intent.getIntExtra("siteId", 0);

                        ArrayList<Triple<Integer, Long, Integer>> files = pullExchangedMedia(userId, userSiteId);
                        // Nothing is downloaded unless the list was pulled and saved locally
                        // first.
                        if (files != null && database.updateExchangedMedia(userId, userSiteId, files)) {
                            for (Triple<Integer, Long, Integer> triple : files) {
                                long fileId = triple.second;
                                int fileSiteId = triple.third;

                                FileInfo fileInfo;
                                StoredFile file = database.getFileByFileId(fileId, fileSiteId);
                                if (file != null) {
                                    // the exchanged medium is already in the database - check if it has been completely downloaded
                                    File f = new File(file.getPath(ShakeItService.this));
                                    // A stored record counts as downloaded only when progress is
                                    // 100, the file exists and its length equals the recorded
                                    // size. Anything else is downloaded again with freshly fetched
                                    // file info.
                                    if (file.getProgress() == 100 && f.exists() && f.length() == file.getFileSize()) {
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
                                    // A new record starts at progress 0, takes its size from the
                                    // server's file info and is typed image/jpeg.
                                    file = new StoredFile(fileId, fileSiteId, 0, fileInfo.fileSize, 0, null, false, "image/jpeg");
                                }

                                // download exchanged media file
                                Log.d("ShakeItService", "external storage state: " + Environment.getExternalStorageState());
                                // Downloads only happen while external storage is mounted;
                                // otherwise they are skipped without error. A failed download is
                                // logged and the loop continues.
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
                            // The result carries the full list from the server, including items
                            // skipped as already downloaded or lacking file info.
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 34) {
                        long chatId = intent.getLongExtra("chatId", -1);
                        File file = (File) intent.getSerializableExtra("file");
                        boolean confirmationRequested = intent.getBooleanExtra("requestConfirmation", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendAudioMessage(chat, file, confirmationRequested);

                        if (resultMessage.isSuccess())
                            result.setActive(true);
                        // The audio file is always deleted after the send; no extra controls it.
                        file.delete();
                        result.setResult(resultMessage);

                    } else if (taskTypeId == 35) {
                        int type = intent.getIntExtra("type", -1);
                        String destination = intent.getStringExtra("destination");
                        if (addNotificationDestination(type, destination)) {
                            result.setCode(type);
                            result.setTitle(destination);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 36) {
                        Log.d("ShakeItService", "BACKGROUND_TASK_PULL_LOOK_AROUND_SETTINGS started");
                        LookAroundSettings lookAroundSettings = pullLookAroundSettings();
                        // Settings are stored and returned only when the pull and the local save
                        // both succeed.
                        if (lookAroundSettings != null && database.saveLookAroundSettings(lookAroundSettings)) {
                            result.setLookAroundSettings(lookAroundSettings);
                            result.setActive(true);
                            Log.d("ShakeItService", "successfully pulled look around settings!");
                        }

                    } else if (taskTypeId == 37) {
                        Log.d("ShakeItService", "BACKGROUND_TASK_UPDATE_LOOK_AROUND_SETTINGS started");
                        LookAroundSettings lookAroundSettings = (LookAroundSettings) intent.getSerializableExtra("lookAroundSettings");
                        if (updateLookAroundSettings(lookAroundSettings)) {
                            // The local save result does not affect the outcome.
                            database.saveLookAroundSettings(lookAroundSettings);
                            Log.d("ShakeItService", "Successful update of the look around settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 40) {
                        User user = (User) intent.getSerializableExtra("user");
                        ArrayList<ContactNotificationSettings> settings = pullContactNotificationSettings(user.getUserId(), user.getSiteId());
                        if (settings != null && database.saveContactNotificationSettings(settings, user.getUserId(), user.getSiteId())) {
                            Log.d("ShakeItService", "pulled contact notification settings ");
                            result.setContactNotificationSettings(settings);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 91) {
                        Group group = (Group) intent.getSerializableExtra("user");
                        ArrayList<ContactNotificationSettings> settings = pullGroupNotificationSettings(group.getGroupId(), group.getGroupSiteId());
                        if (settings != null && database.saveGroupNotificationSettings(settings, group.getGroupId(), group.getGroupSiteId())) {
                            Log.d("ShakeItService", "pulled group notification settings ");
                            result.setContactNotificationSettings(settings);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 93) {
                        Group group = (Group) intent.getSerializableExtra("group");
                        ContactNotificationSettings setting = (ContactNotificationSettings) intent.getSerializableExtra("group_notification_settings");
                        replaceGroupNotificationSettings(setting, group.getGroupId(), group.getGroupSiteId());

                    } else if (taskTypeId == 38) {
                        User user = (User) intent.getSerializableExtra("user");
                        if (removeContact(user.getUserId(), user.getSiteId()) && database.removeContact(user.getUserId(), user.getSiteId()))
                            result.setActive(true);

                    } else if (taskTypeId == 92) {
                        Group group = (Group) intent.getSerializableExtra("group");
                        ContactNotificationSettings settings = database.getGroupNotificationSettings(group.getGroupId(), group.getGroupSiteId());
                        if (updateGroupNotificationSettings(settings, group.getGroupId(), group.getGroupSiteId())) {
                            Log.d("ShakeItService", "Successful update of the group notification settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 41) {
                        User user = (User) intent.getSerializableExtra("user");
                        @SuppressWarnings("unchecked")
                        ArrayList<ContactNotificationSettings> newSettings = (ArrayList<ContactNotificationSettings>) intent.getSerializableExtra("contactNotificationSettings");

                        // remove the settings that are currently stored on the server
                        int removed = 0;
                        // Every setting currently on the server is deleted first. A failed
                        // deletion is logged and does not stop the loop.
                        for (ContactNotificationSettings settings : pullContactNotificationSettings(user.getUserId(), user.getSiteId())) {
                            if (deleteContactNotificationSettings(settings.getId(), settings.getSiteId())) {
                                Log.d("ShakeItService", "REMOVED contact notification settings with id: " + settings.getId() + " and siteId: " + settings.getSiteId());
                                removed++;
                                continue;
                            }
                            Log.e("ShakeItService", "Error removing contact notification settings with id: " + settings.getId() + " and siteId: " + settings.getSiteId());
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
                        // The local copy is replaced only when every new setting was added on the
                        // server; an empty list counts as all added. Server deletions already made
                        // stay in place when an add fails.
                        if (added == newSettings.size()) {
                            if (database.saveContactNotificationSettings(newSettings, user.getUserId(), user.getSiteId())) {
                                result.setActive(true);
                                Log.d("ShakeItService", added + " settings ADDED");
                            }
                        } else
                            Log.e("ShakeItService", "Error no settings added");

                    } else if (taskTypeId == 39) {
                        User user = (User) intent.getSerializableExtra("user");
                        boolean verdict = intent.getBooleanExtra("verdict", false);
                        if (!replyToSexyRequest(user.getUserId(), user.getSiteId(), verdict))
                            throw new Exception("replyToSexyRequest failed!");
                        pullSexyRequests();
                        result.setExtra(user);
                        result.setVerdict(verdict);
                        result.setActive(true);

                    } else if (taskTypeId == 42) {
                        Long chatId = intent.getLongExtra("chat_id", -1);
                        if (database.markChatRead(chatId))
                            result.setActive(true);

                    } else if (taskTypeId == 43) {
                        long messageId = intent.getLongExtra("messageId", -1);
                        int messageSiteId = intent.getIntExtra("messageSiteId", -1);
                        long pk = intent.getLongExtra("message_id", -1);
                        Chat chat = (Chat) intent.getSerializableExtra("chat");

                        // A non-null date means the message was confirmed. The chat is
                        // resynchronized from that date and the visit's confirmation state set to
                        // 2.
                        Date confirmed = confirmMessage(messageId, messageSiteId);
                        if (confirmed != null) {
                            result.setActive(true);
                            synchronizeChatMessages(chat, confirmed, Utils.createDefaultVisit(), true);
                            Visit v = database.getMessageFlags(pk);
                            if (v != null) {
                                v.setConfirmationState(2);
                                database.saveMessageFlags(v);
                            }
                        }

                    } else if (taskTypeId == 44) {
                        String phoneNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");
                        String displayName = intent.getStringExtra("displayName");
                        int gender = intent.getIntExtra("gender", 0);
                        Date birthday = (Date) intent.getSerializableExtra("birthdate");

                        Log.d("ShakeItService", "attempt account creation with following values " + phoneNumber + "    " +
                                displayName + "    " + gender + "    " + birthday.toString());

                        // Falls back to "en" when the default locale has no language.
                        String language = Locale.getDefault().getLanguage();
                        if (language == null || language.isEmpty())
                            language = "en";
                        Log.d("ShakeItService", "attempt account creation: language = " + language);

                        String facebookId = intent.getStringExtra("facebookId");

                        Pair<String, String> pair = ServiceLocator.getUserService().createUserProfile(getApplicationContext(), authCode, displayName, gender, " ", birthday, phoneNumber, language, facebookId);

                        if (pair != null) {
                            // The returned pair holds the password first and the username second.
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
                                File file = new File(avatar);
                                user.setAvatarFilename(avatar);
                                StoredFile storedFile = uploadFile(file, 1, "image/jpeg", null);
                                if (deleteFile)
                                    file.delete();
                                // The avatar upload happens after the credentials are stored. If
                                // it fails, the exception skips the local save of the user
                                // although the account already exists.
                                if (storedFile == null)
                                    throw new Exception("changeUserAvatar: error uploading the file to the server!");
                                if (!changeAvatar(storedFile.getFileId(), storedFile.getFileSiteId()))
                                    throw new Exception("changeUserAvatar: cannot change avatar on the server!");
                            }
                            database.saveUser((IUser) user);

                        } else
                            Log.e("ShakeItService", "account creation failed!");

                    } else if (taskTypeId == 77) {
                        String mobileNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");
                        Pair<String, String> pair = attemptAccountCreation(authCode, mobileNumber);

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

                        // Same flow as the account creation above, but the account comes from
                        // createAccount. The facebookId extra is read only after creation
                        // succeeded.
                        Pair<String, String> pair = createAccount(authCode, displayName, gender, " ", birthday, phoneNumber, language);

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
                                if (!changeAvatar(storedFile.getFileId(), storedFile.getFileSiteId()))
                                    throw new Exception("changeUserAvatar: cannot change avatar on the server!");
                            }
                            database.saveUser((IUser) user);

                        } else
                            Log.e("ShakeItService", "account creation failed!");

                    } else if (taskTypeId == 45) {
                        byte[] bytesAuthKeyEncrypted = intent.getByteArrayExtra("challenge");
                        byte[] bytesAuthKey = intent.getByteArrayExtra("response");
                        String mobileNumber = intent.getStringExtra("phoneNumber");
                        String token = intent.getStringExtra("token");
                        intent.getIntExtra("type", -1);

                        if (startAccountCreation(bytesAuthKeyEncrypted, bytesAuthKey, mobileNumber, token)) {
                            result.setActive(true);
                            Log.d("ShakeItService", "starting account creation (triggering SMS verification code) from the server success!");
                        } else {
                            // On failure the original intent is handed back in the result.
                            result.setIntent(intent);
                            result.setActive(false);
                            Log.e("ShakeItService", "starting account creation (triggering SMS verification code) from the server failed!");
                        }

                    } else if (taskTypeId == 46) {
                        ShakeSettings shakeSettings = pullShakeSettings();
                        if (shakeSettings != null && database.saveShakeSettings(shakeSettings)) {
                            result.setShakeSettings(shakeSettings);
                            result.setActive(true);

                            Log.d("ShakeItService", "Successful pulled the shake settings!");
                        }

                    } else if (taskTypeId == 47) {
                        ShakeSettings shakeSettings = (ShakeSettings) intent.getSerializableExtra("shakeSettings");
                        // The server is updated first; local settings are saved only on success.
                        if (updateShakeSettings(shakeSettings) && database.saveShakeSettings(shakeSettings)) {
                            Log.d("ShakeItService", "Successful update of the shake settings!");
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 48) {
                        int addonId = intent.getIntExtra("addonId", 999);
                        byte[] signature = intent.getByteArrayExtra("signature");

                        if (purchaseAddon(addonId, signature))
                            result.setActive(true);

                    } else if (taskTypeId == 49) {
                        boolean success = true;
                        // resend all messages that could not be sent before; stop at the first one the server rejects
                        for (long item : database.getPendingMessageIds()) {
                            try {
                                // A successful resend resets the visit's send state to 0. An
                                // exception is taken to mean the message was already sent, and the
                                // loop moves on. Only a false result stops the loop and leaves the
                                // task inactive. No failed messages means an active result.
                                if (resendMessage(item).isSuccess()) {
                                    Visit v = database.getMessageFlags(item);
                                    v.setSendState(0);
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
                        long chatId = intent.getLongExtra("chatId", -1);
                        long contactId = intent.getLongExtra("contactId", -1);
                        int contactSiteId = intent.getIntExtra("contactSiteId", -1);
                        String description = intent.getStringExtra("content");
                        boolean confirmationRequest = intent.getBooleanExtra("requestConfirmation", false);

                        Chat chat = database.getChatById(chatId);
                        ShakeItResult resultMessage = sendReferenceMessage(chat, contactId, contactSiteId, description, confirmationRequest);

                        // Unlike the other send branches, a failed send here hands back no result
                        // message.
                        if (resultMessage.isSuccess()) {
                            result.setResult(resultMessage);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 50) {
                        if (synchronizeChats())
                            result.setActive(true);

                    } else if (taskTypeId == 51) {
                        if (synchronizeGroups())
                            result.setActive(true);

                    } else if (taskTypeId == 53) {
                        // mode 2: public moments, 1: own moments, 0: friends' moments, 3: nothing to do
                        int mode = intent.getIntExtra("mode", -1);
                        int page = intent.getIntExtra("page", -1);
                        Long userId = intent.getLongExtra("userId", -1);
                        Integer siteId = intent.getIntExtra("siteId", -1);
                        if (mode != 3) {
                            if (mode == 2) {
                                // Public moments are pulled without a user filter.
                                siteId = null;
                                userId = null;
                            }
                            Date endDate = null;
                            PageDateSource pageDateSource = ServiceLocator.getPageDateSource();
                            try {
                                // The end date is the date of the requested page. If the page
                                // lookup throws, the mode's fallback date is used instead.
                                if (mode == 2)
                                    endDate = pageDateSource.getPublicPageDate(getApplicationContext(), page);
                                else if (mode == 1)
                                    endDate = pageDateSource.getOwnPageDate(getApplicationContext(), page);
                                else if (mode == 0)
                                    endDate = pageDateSource.getFriendsPageDate(getApplicationContext(), page);
                            } catch (PageException ex) {
                                ex.printStackTrace();
                                if (mode == 2)
                                    endDate = pageDateSource.getPublicFallbackDate(getApplicationContext());
                                else if (mode == 1)
                                    endDate = pageDateSource.getOwnFallbackDate(getApplicationContext());
                                else if (mode == 0)
                                    endDate = pageDateSource.getFriendsFallbackDate(getApplicationContext());
                                else
                                    endDate = null;
                            }
                            // The page size for the pull comes from the moments_reload_count
                            // preference.
                            int count = appPreferences.getLong("moments_reload_count").intValue();
                            Date startDate = pullMomentsStartDate(userId, siteId, endDate, count);
                            Log.d("ShakeItService", "BACKGROUND_TASK_PULL_MOMENTS: syncing in mode " + mode + " from "
                                    + (startDate != null ? startDate.toString() : "(null)") + " to  "
                                    + (endDate != null ? endDate.toString() : "(null)") + ", count = " + String.valueOf(count));
                            if (mode == 2)
                                pullPublicMoments(startDate, endDate, Integer.valueOf(count));
                            else if (mode == 1)
                                pullOwnMoments(startDate, endDate, Integer.valueOf(count));
                            else if (mode == 0)
                                pullFriendsMoments(startDate, endDate, Integer.valueOf(count));
                        }

                    } else if (taskTypeId == 56) {
                        int mode = intent.getIntExtra("mode", -1);
                        Long userId = intent.getLongExtra("userId", -1);
                        Integer siteId = intent.getIntExtra("siteId", -1);
                        if (mode == 3) {
                            // Mode 3 pulls moments for every user that has moments in the
                            // database, one request per user.
                            for (Pair<Long, Integer> ids : database.getMomentUserIds()) {
                                saveUserMoments(pullUserMoments(ids.first, ids.second));
                            }
                        } else {
                            // -1 from the extras means no user filter and becomes null.
                            Long momentUserId = userId.longValue() == -1 ? null : userId;
                            Integer momentSiteId = siteId.intValue() == -1 ? null : siteId;
                            int count = appPreferences.getLong("moments_reload_count").intValue();
                            Pair<Long, Integer> ownId = appPreferences.getLoginPair();
                            Date startDate = pullMomentsStartDate(momentUserId, momentSiteId, null, count);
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
                                // The timestamp column holds seconds and Date takes milliseconds,
                                // e.g. 1500000000 becomes 1500000000000.
                                youngestMoment = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000L);
                                Log.d("ShakeItService", "pull new moments: youngest moment timestamp = " + youngestMoment.toString());
                            } else
                                youngestMoment = null;

                            // The pull starts from the later of the server's start date and the
                            // newest locally stored moment. If neither exists the start date stays
                            // null. End date and count are passed as null for this open-ended
                            // pull.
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
                                pullPublicMoments(startDate, null, null);
                            else if (mode == 1)
                                pullOwnMoments(startDate, null, null);
                            else if (mode == 0)
                                pullFriendsMoments(startDate, null, null);
                        }

                    } else if (taskTypeId == 94) {
                        // nothing to do

                    } else if (taskTypeId == 74) {
                        synchronizeContactList();

                    } else if (taskTypeId == 54) {
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);
                        int requestCode = intent.getIntExtra("type", -1);

                        if (openChat(userId, siteId, requestCode))
                            result.setActive(true);

                    } else if (taskTypeId == 55) {
                        if (pullShakeRequests2())
                            result.setActive(true);

                    } else if (taskTypeId == 57) {
                        if (pullLookAroundRequests2())
                            result.setActive(true);

                    } else if (taskTypeId == 58) {
                        if (pullSexyRequests())
                            result.setActive(true);

                    } else if (taskTypeId == 59) {
                        User user = (User) intent.getSerializableExtra("user");
                        String requestMessage = intent.getStringExtra("message");

                        if (sendLookAroundRequest(user.getUserId(), user.getSiteId(), requestMessage))
                            result.setActive(true);

                    } else if (taskTypeId == 60) {
                        User user = (User) intent.getSerializableExtra("user");
                        String text = intent.getStringExtra("message");
                        int choice = intent.getIntExtra("verdict", 0);

                        if (!replyToLookAroundRequest(user.getUserId(), user.getSiteId(), choice))
                            throw new Exception("replyToLookAroundRequest failed!");
                        // Pending requests are refreshed whether or not the request was accepted.
                        pullLookAroundRequests2();

                        // Build New Chat Object if User Accepted the request
                        if (choice == LookAroundReplyFragment.ACCEPT) {
                            // The toast flag in this branch is written to the "ShakeIt"
                            // preferences file, not the default preferences used by the shake
                            // reply branch.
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
                        if (pullOpenChats())
                            result.setActive(true);

                    } else if (taskTypeId == 64) {
                        ArrayList<Pair<Long, Integer>> blockedUsers = pullBlockedUsers();
                        if (blockedUsers != null && database.saveBlockedUsers(blockedUsers))
                            result.setActive(true);

                    } else if (taskTypeId == 65) {
                        long userId = intent.getLongExtra("userId", -1);
                        int siteId = intent.getIntExtra("siteId", -1);
                        database.setUserContactBySite(false, userId, siteId);
                        ContactSettings contactSettings = database.getContactSettings(userId, siteId, "contact_setting");
                        // The local blocked flag is cleared before the id and settings checks. The
                        // server update and the refreshed blocked list follow only for valid ids
                        // that have stored settings.
                        if (userId != -1 && siteId != -1 && contactSettings != null) {
                            contactSettings.setBlocked(false);
                            if (updateContactSettings(userId, siteId, contactSettings)
                                    && database.saveContactSettings(userId, siteId, contactSettings, "contact_setting")) {
                                ArrayList<Pair<Long, Integer>> blockedUsers = pullBlockedUsers();
                                if (blockedUsers != null && database.saveBlockedUsers(blockedUsers))
                                    result.setActive(true);
                            }
                        }

                    } else if (taskTypeId == 66) {
                        if (pullContactSettings())
                            result.setActive(true);

                    } else if (taskTypeId == 67) {
                        if (pullNotificationSettings())
                            result.setActive(true);

                    } else if (taskTypeId == 68) {
                        Log.e("Debug", "ShakeItService BACKGROUND_TASK_REMOVE_CHAT");

                    } else if (taskTypeId == 69) {
                        long pictureId = intent.getLongExtra("pictureId", -1);
                        Cursor cursor = database.getProfilePictureFile(pictureId);
                        // With no matching picture row, the stored file is looked up with -1.
                        long rowId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
                        StoredFile storedFile = database.getFileById(rowId);
                        // A file at progress 100 is not downloaded again. The task is active even
                        // when the download fails.
                        if (storedFile.getProgress() == 100) {
                            Log.d("ShakeItService", "Download File: File fully downloaded, not downloading again! ");
                        } else {
                            Log.d("ShakeItService", "Download File: file not fully downloaded yet - starting download: ");
                            if (downloadFile(storedFile, null, null) == null)
                                Log.e("ShakeItService", "Download File: Error downloading a file");
                        }
                        result.setActive(true);

                    } else if (taskTypeId == 95) {
                        long fileId = intent.getLongExtra("fileId", -1);
                        int fileSiteId = intent.getIntExtra("fileSiteId", -1);
                        long rowId = database.getFileStoreId(fileId, fileSiteId);
                        StoredFile storedFile = database.getFileById(rowId);
                        if (storedFile.getProgress() == 100) {
                            Log.d("ShakeItService", "Download File: File fully downloaded, not downloading again! ");
                        } else {
                            Log.d("ShakeItService", "Download File: file not fully downloaded yet - starting download: ");
                            if (downloadFile(storedFile, null, null) == null)
                                Log.e("ShakeItService", "Download File: Error downloading a file");
                        }
                        result.setActive(true);

                    } else if (taskTypeId == 96) {
                        @SuppressWarnings("unchecked")
                        ArrayList<Pair<Long, Integer>> fileIds = (ArrayList<Pair<Long, Integer>>) intent.getSerializableExtra("fileIds");
                        // Each id pair is handled on its own; a failed download is logged and the
                        // loop continues.
                        for (Pair<Long, Integer> ids : fileIds) {
                            long fileId = ids.first;
                            int fileSiteId = ids.second;
                            long rowId = database.getFileStoreId(fileId, fileSiteId);
                            StoredFile storedFile = database.getFileById(rowId);
                            if (storedFile.getProgress() == 100) {
                                Log.d("ShakeItService", "Download File: File fully downloaded, not downloading again! ");
                                continue;
                            }
                            Log.d("ShakeItService", "Download File: file not fully downloaded yet - starting download: ");
                            if (downloadFile(storedFile, null, null) == null)
                                Log.e("ShakeItService", "Download File: Error downloading a file");
                        }
                        result.setActive(true);

                    } else if (taskTypeId == 70) {
                        long fileId = intent.getLongExtra("fileId", -1);
                        int fileSiteId = intent.getIntExtra("fileSiteId", -1);
                        if (deleteRemoteFile(fileId, fileSiteId))
                            result.setActive(true);

                    } else if (taskTypeId == 71) {
                        ServiceLocator.getSyncService().reset(getApplicationContext());
                        result.setActive(true);

                    } else if (taskTypeId == 73) {
                        long id = intent.getLongExtra("momentId", 0);
                        int siteId = intent.getIntExtra("momentSiteId", 0);
                        long pk = intent.getLongExtra("moment_id", -1);

                        if (deleteMoment(id, siteId)) {
                            database.deleteMoment(pk);
                            result.setActive(true);
                        }

                    } else if (taskTypeId == 75) {
                        if (updateDisplayOptions(database.getChatSettings()))
                            result.setActive(true);

                    } else if (taskTypeId == 81) {
                        DisplayOptions displayOptions = pullDisplayOptions();
                        if (database.saveChatSettings(displayOptions))
                            result.setActive(true);

                    } else if (taskTypeId == 79) {
                        long id = intent.getLongExtra("momentId", 0);
                        int siteId = intent.getIntExtra("momentSiteId", 0);
                        long pk = intent.getLongExtra("moment_id", -1);
                        String content = intent.getStringExtra("content");

                        if (updateMoment(id, siteId, content) && database.setMomentContent(pk, content))
                            result.setActive(true);

                    } else if (taskTypeId == 98) {
                        Preferences preferences = ServiceLocator.getPreferences(getApplicationContext());
                        try {
                            // The shared sync flag keeps a second run from starting while one is
                            // active. It is set before the three synchronizations and cleared
                            // after them, or when one throws a general exception.
                            if (!preferences.isSyncRunning()) {
                                MessageStore messageStore = ServiceLocator.getMessageStore();
                                preferences.setSyncRunning(true);
                                messageStore.synchronize(getApplicationContext());
                                ServiceLocator.getPhoneContactProvider().synchronize(getApplicationContext());
                                ServiceLocator.getSyncService().synchronize(getApplicationContext());
                                preferences.setSyncRunning(false);
                            }
                        } catch (MissingContactsPermissionException ex) {
                            ex.printStackTrace();
                            // A missing contacts permission is answered by requesting it through
                            // the activity currently recorded in MainActivity.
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
                        // 7200000 ms is 2 × 60 × 60 × 1000. While updates are on and the last
                        // recorded change is at most two hours old, the request is refused.
                        // Otherwise a request not from settings flips the flag and records the
                        // time only when switching it on. A request from settings leaves the flag
                        // alone and refreshes the time only if it is on. Example: switched on at
                        // T, a toggle at T + 1 h is refused and one at T + 3 h switches it off.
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
                            // Usage counters are copied into preferences. A failed pull leaves the
                            // previous values and reports inactive.
                            appPreferences.put("numberOfContacts", Integer.valueOf(c.getNumberOfContacts()));
                            appPreferences.put("totalDataTransferred", Integer.valueOf(c.getTotalDataTransferred()));
                            appPreferences.put("dataTransferredThisMonth", Integer.valueOf(c.getDataTransferredThisMonth()));
                            appPreferences.put("numberOfChats", Integer.valueOf(c.getNumberOfChats()));
                            appPreferences.put("numberOfPictures", Integer.valueOf(c.getNumberOfPictures()));
                            appPreferences.put("storageSpace", Integer.valueOf(c.getStorageSpace()));
                            appPreferences.put("numberOfSentMessages", Integer.valueOf(c.getNumberOfSentMessages()));
                            appPreferences.put("numberOfShakenPeople", Integer.valueOf(c.getNumberOfShakenPeople()));
                            appPreferences.put("numberOfSentPictures", Integer.valueOf(c.getNumberOfSentPictures()));
                            appPreferences.put("numberOfSentContacts", Integer.valueOf(c.getNumberOfSentContacts()));
                            appPreferences.put("numberOfSentRequests", Integer.valueOf(c.getNumberOfSentRequests()));
                            appPreferences.put("numberOfObtainedRequests", Integer.valueOf(c.getNumberOfObtainedRequests()));
                            appPreferences.put("numberOfCreatedDiaryEntries", Integer.valueOf(c.getNumberOfCreatedDiaryEntries()));
                            appPreferences.put("numberOfCreatedDiaryComments", Integer.valueOf(c.getNumberOfCreatedDiaryComments()));
                            appPreferences.put("numberOfObtainedLikes", Integer.valueOf(c.getNumberOfObtainedLikes()));
                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 85) {
                        long pId = intent.getLongExtra("pictureIdPk", 0);
                        long pictureId = intent.getLongExtra("pictureId", 0);
                        int pictureSiteId = intent.getIntExtra("pictureSiteId", 0);

                        // The local like is recorded only after the server accepts it.
                        if (createLikePicture(pictureId, pictureSiteId)) {
                            database.likeProfilePicture(pId);
                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 86) {
                        long pId = intent.getLongExtra("pictureIdPk", 0);
                        long pictureId = intent.getLongExtra("pictureId", 0);
                        int pictureSiteId = intent.getIntExtra("pictureSiteId", 0);

                        // The local unlike is recorded only after the server accepts it.
                        if (deleteLikePicture(pictureId, pictureSiteId)) {
                            database.unlikeProfilePicture(pId);
                            result.setActive(true);
                        } else
                            result.setActive(false);

                    } else if (taskTypeId == 87) {
                        String phoneNumberAuthenticated = intent.getStringExtra("telephoneNumber");
                        String phoneNumberVerified = intent.getStringExtra("oldTelephoneNumber");

                        if (checkContactLink(phoneNumberVerified, phoneNumberAuthenticated))
                            result.setActive(true);
                        else
                            result.setActive(false);

                    } else if (taskTypeId == 88) {
                        String phoneNumber = intent.getStringExtra("phoneNumber");
                        String authCode = intent.getStringExtra("authCode");

                        if (checkContactPairStatus(phoneNumber, authCode))
                            result.setActive(true);
                        else
                            result.setActive(false);

                    } else if (taskTypeId == 89) {
                        // Local data is wiped only after the server call succeeds. Before API 19
                        // the app data and default preferences are cleared by hand and
                        // System.exit(1) ends the process, so nothing after it runs on that path.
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
                        String phoneNumber = intent.getStringExtra("phoneNumber");

                        try {
                            // Active means the number is not yet registered. Any exception reports
                            // inactive.
                            result.setActive(!checkRegistered(phoneNumber));
                        } catch (Exception ex) {
                            result.setActive(false);
                        }

                    } else if (taskTypeId == 101) {
                        if (database.cleanUp())
                            result.setActive(true);

                    } else if (taskTypeId == 102) {
                        long userId = intent.getLongExtra("user_id", 0);
                        int userSiteId = intent.getIntExtra("user_site_id", 0);
                        if (deleteContact(userId, userSiteId))
                            result.setActive(true);
                        else
                            result.setActive(false);

                    } else if (taskTypeId == 103) {
                        try {
                            // Errors are only logged; the result is still posted with its default
                            // fields.
                            pullPendingChanges();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (taskTypeId == 104) {
                        long groupId = intent.getLongExtra("groupId", 0);
                        int groupSiteId = intent.getIntExtra("groupSiteId", 0);
                        try {
                            synchronizeGroup(groupId, groupSiteId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        Log.w("ShakeItService", "unknown taskId: " + taskTypeId);
                        // An unknown task id returns null. No event is posted, but onPostExecute
                        // still pops the start id and releases the wake lock.
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception from any branch still produces an active result, with the
                    // exception attached. Subscribers must check the error, not just the active
                    // flag, to tell success from failure.
                    result.setActive(true);
                    result.setError(ex);
                }
                return result;
            }

            private boolean checkRegistered(String mobileNumber) throws Exception {
                return apiClient.checkRegistration(mobileNumber);
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                try {
                    if (result != null) {
                        EventBus.getDefault().post(result);
                    }
                    // Start ids leave the queue in arrival order, whichever task finished.
                    // stopSelf(int) stops the service only when the id is the most recent start,
                    // so with no newer starts the service stops only after every queued task has
                    // popped its id. Example: starts 5, 6, 7. Task 7 finishes first and pops 5 (no
                    // stop), task 5 pops 6 (no stop), and task 6 pops 7, which stops the service.
                    int startId = pendingIds.removeFirst();
                    stopSelf(startId);
                } finally {
                    Log.d("ShakeItService", "onStartCommand: releasing wakelock");
                    // The release sits in finally so the lock is dropped even when posting the
                    // event or stopping the service throws.
                    wakeLock.release();
                }
            }

            @Override
            protected void onCancelled(TaskResult result)
            {
                try
                {
                    if (result != null) {
                        result.setDone(true);
                        // A cancelled task's result is marked done before it is posted. The start
                        // id is popped and the lock released just as on normal completion.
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

        executeTask(task, new Intent[]{intent});
        // If the process dies before stopSelf is reached for a start id, START_REDELIVER_INTENT
        // makes the system recreate the service and deliver the same intent again. A task can
        // therefore run more than once, repeating uploads and server-side creations.
        return START_REDELIVER_INTENT;
    }
}
