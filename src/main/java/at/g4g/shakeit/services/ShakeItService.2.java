package at.g4g.shakeit.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import at.g4g.shakeit.AsyncTask;
import at.g4g.shakeit.MainActivity;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.core.ShakeItResult;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.exceptions.MissingContactsPermissionException;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.interfaces.services.PhoneContactProvider;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ShakeItService extends Service {

    ShakeItDatabase db;
    /**
     * One binder for the lifetime of the service; every bound client receives this same object.
     */
    private final IBinder binder = new LocalBinder();
    private ServerClient apiClient;

    /**
     * Static, so shared by every instance in the process and not tied to one service's lifetime.
     */
    public static Preferences appPreferences = null;

    /**
     * Static and not synchronized, so it is shared by all threads in the process and concurrent
     * access needs outside locking.
     */
    public static ArrayList<Object> pendingObjects = new ArrayList<Object>();

    /**
     * The settings go to the server only when the local delete reports true. A failed send is
     * printed and not retried, and the local change stays.
     */
    private void notifyIfEnabled(ContactNotificationSettings currSettings, long groupId, int groupSiteId) {

        boolean x = db.deleteGroupNotificationSettings(currSettings, groupId, groupSiteId);

        if(x) {
            try {
                apiClient.updateGroupNotificationSettings(groupId, groupSiteId, currSettings);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends a stored message as a new one. Every lookup that can throw runs before the first
     * delete, so a missing message, chat or attachment leaves the database unchanged. Content
     * types other than 0 to 5 and 8 skip both branches and return null without sending.
     */
    protected ShakeItResult resendMessage(long msgId) throws Exception {

        ShakeItResult result = null;
        Message msg = db.getMessage(msgId);
        if (msg == null)
            throw new Exception("resendMessage: message with message_id " + msgId + " not found in DB");

        Visit msgFlags = db.getMessageFlags(msgId);
        Attachment attachment = db.getAttachment(msg);

        Chat chat = db.getChatByMessageId(msgId);
        if (chat == null)
            throw new Exception("resendMessage: can't find chat associated with message " + msgId);

        // The resend carries the current time, not the original send time.
        msg.setTimestamp(new Date());
        // A message counts as broadcast only when its flags record exists and its count is exactly
        // 1. No flags record means a normal send.
        boolean isBroadcast = (msgFlags != null) && (msgFlags.getCount() == 1);

        if ((msg.getContentType() == 0) || (msg.getContentType() == 1)) {

            if (msg.getContentType() == 0) {
                // the old message entry is removed, the text goes out as a new message
                db.deleteMessage(msgId);

                // Text content is stored as UTF-8 bytes and decoded back before going through the
                // text path. The old row is already gone at this point.
                String messageText = new String(msg.getContent(), Charset.forName("UTF-8"));
                result = sendTextMessage(chat, messageText, isBroadcast);
            } else if (msg.getContentType() == 1) {
                // Type 1 is resent from the loaded message object itself, and its row is not
                // deleted first, unlike type 0.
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

            StoredFile file = attachment.getFile();
            db.deleteAttachment(attachment);
            // The path is taken while the file record still exists. The deletions around it drop
            // the attachment, file record and message, so the resend creates new ones.
            File fileToSend = new File(file.getFullPath(this));
            db.deleteFileStore(file);
            db.deleteMessage(msgId);

            if (msg.getContentType() == 3) {
                result = sendPictureMessage(chat, fileToSend, isBroadcast, "");
            } else if ((msg.getContentType() == 5)
                    || (msg.getContentType() == 8)) {

                // Types 5 and 8, and type 4 below, all go through sendFileMessage with the stored
                // file's own content type.
                result = sendFileMessage(chat, fileToSend, file.getContentType(), isBroadcast);
            } else if (msg.getContentType() == 2) {
                result = sendAudioMessage(chat, fileToSend, isBroadcast);
            } else if (msg.getContentType() == 4) {
                result = sendFileMessage(chat, fileToSend, file.getContentType(), isBroadcast);
            } else {
                throw new Exception("resend: Internal error: unknown message content type " + msg.getContentType());
            }
        }
        return result;
    }


    /**
     * Pulls the picture list and links each picture to a stored-file record. It then saves the
     * records and pictures and downloads any picture whose file is not complete. Returns false if
     * the pull or the picture save fails; download failures are only logged. A failed file-record
     * save throws.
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

                // Key built from file id and file site id; file 42 on site 3 gives "42-3".
                String insertMapKey = String.valueOf(entry.second) + "-" + String.valueOf(entry.third);

                StoredFile existingFS = db.getFileByFileId(entry.second, entry.third);
                if (existingFS == null) {
                    // Pictures sharing a file not yet in the database get one StoredFile instance
                    // between them, so only one new record is inserted for that file.
                    if (insertedFileStores.containsKey(insertMapKey))
                        existingFS = insertedFileStores.get(insertMapKey);
                    else {
                        existingFS = new StoredFile(entry.second, entry.third, 0, 0L, 1, null, false, "image/jpeg");
                        insertedFileStores.put(insertMapKey, existingFS);
                    }
                }

                Picture ppic = entry.first;
                ppic.setFile(existingFS);
                // One entry is added per picture, so a shared file appears more than once in this
                // list.
                newStores.add(existingFS);
                newPictures.add(ppic);
            }

            if (!( db.saveFileStores(newStores))) {
                throw new Exception("synchronizeProfilePictures: pull profile pictures: cannot update the file store table!");
            }
            if (db.saveProfilePictures(userId, siteId, pictureType, newPictures)) {
                for (Picture pp : newPictures) {
                    // Status 100 marks a fully downloaded file. Anything else is downloaded now,
                    // one picture at a time.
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
        // Unlike synchronizeProfilePictures, nothing is downloaded here. After saving, pictures
        // not in the pulled list are deleted, and true requires both the save and the delete to
        // succeed.
        boolean result = false;

        ArrayList<Triple<Picture, Long, Integer>> pullRes = pullPictures(userId, siteId, pictureType);
        if (pullRes != null) {
            ArrayList<StoredFile> newStores = new ArrayList<StoredFile>();
            ArrayList<Picture> newPictures = new ArrayList<Picture>();

            // We have to make sure we don't insert two FileStore entries for the same file
            HashMap<String, StoredFile> insertedFileStores = new HashMap<>();

            for (Triple<Picture, Long, Integer> entry : pullRes) {

                String insertMapKey = String.valueOf(entry.second) + "-" + String.valueOf(entry.third);

                StoredFile existingFS = db.getFileByFileId(entry.second, entry.third);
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

            if (!( db.saveFileStores(newStores))) {
                throw new Exception("synchronizeProfilePictures: pull profile pictures: cannot update the file store table!");
            }
            if (db.saveProfilePictures(userId, siteId, pictureType, newPictures)) {
                if(db.deleteUnusedProfilePictures(userId,siteId,pictureType,newPictures)) {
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
     * plain execute before that. If submission throws, the exception is logged and the task never
     * runs; callers get no signal.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeTask(final AsyncTask<T, ?, ?> task, final T... params) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.executor, params);
            else
                task.execute(params);
        } catch (Exception e) {
            Log.d("ShakeItService", "pool overload task ignored " + e); /* Thrown by Executor in case of thread pool overloading */
        }
    }

    /**
     * Three outcomes: true or false from the server login, and null when login threw. Callers must
     * check for null before unboxing.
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
     * Returns null when the request throws; callers treat null as failure.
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
     * Returns null on any exception. chunkNr selects which chunk of the file is fetched.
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
     * Null means the request threw.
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
     * False covers both a refused registration and an exception.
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
     * Updates only the in-memory contact's avatar path; saving it is left to the caller. A null or
     * 0 avatar id, or a null avatar site, means no avatar.
     */
    protected void fetchUserAvatar(IUser contact){


        try {
            // When the contact carries no picture path, the stored user's avatar path is copied
            // over so an earlier download can be found below.
            if (contact.getAvatarFilename() == null) {
                User dbContact = db.getUserByUserId(contact.getUserId(), contact.getSiteId());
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



                    // Reuse is decided by byte length only. An existing file whose size equals the
                    // server's fileSize is kept, and any other size is downloaded again.
                    if((avatarFile.exists()) && (avatarFile.length() == fi.fileSize)) {
                        Log.d("ShakeItService", "fetchUserAvatar: avatar already downloaded, not downloading it again!");

                        return;
                    }
                }
                Log.d("ShakeItService",fi.filename + "  " + contact.getAvatarId() + "   " + fi.chunks);
                Log.d("ShakeItService","fetchUserAvatar: downloading avatar for user " + contact.toString());
                // The temporary record uses the avatar id and site with the server-reported size.
                // Any exception from here on is caught below and leaves the avatar path unchanged.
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
     * Same steps as fetchUserAvatar, for a group. The stored avatar filename is copied only when
     * the group has no local id.
     */
    private void fetchGroupAvatar(Group group){
        try {
            if (group.getId() == null) {
                Group dbGroup = db.getGroup(group.getGroupId(), group.getGroupSiteId());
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
                    // Same size-only check as for user avatars.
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
     * Returns null if the user list cannot be read. Avatars are fetched for every contact, but
     * only contacts not yet in the database are saved, so existing rows are not updated here.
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
                    if (db.getUserByUserId(contact.getUserId(), contact.getSiteId()) == null)
                        db.saveUser(contact);
                } catch (ModelException e) {
                    e.printStackTrace();
                }
            }
        }


        return result;
    }

    /**
     * Replaces the stored visitor list first, then fetches each visitor from the server. Returns
     * true once the replace succeeds, even if single user fetches fail.
     */
    public boolean syncVisitors() {
        boolean result = false;
        ArrayList<Triple<Long, Integer, Date>> visitors = pullVisitors();

        if (visitors == null)
            Log.e("ShakeItService", "syncVisitors: error pulling the visitors from the server!");
        else {
            if (!db.replaceVisitors(visitors))
                Log.e("ShakeItService", "syncVisitors: error updating the visitors in the DB!");
            else {

                for (Triple<Long, Integer, Date> visitor: visitors) {
                    User visitorUser = fetchAndStoreUser(visitor.first, visitor.second);
                    if (visitorUser != null) {
                        fetchUserAvatar(visitorUser);
                        // fetchAndStoreUser already saved this user. Saving again after the avatar
                        // fetch stores the avatar path now set on it.
                        db.saveUser((IUser) visitorUser);
                        Log.d("ShakeItService", "syncVisitors: fetched previously unknown user: " + visitorUser.toString());
                    }
                }
                result = true;
            }
        }

        return result;
    }

    public ArrayList<IUser> syncContactsWithPermission() {

        ArrayList<IUser> result = syncContacts();

        // Permission is checked only after a successful sync. A missing permission triggers a
        // request on MainActivity.currentActivity, and the synced list is still returned.
        if (result != null) {
            PhoneContactProvider contactProvider = ServiceLocator.getContactProvider();
            try {
                contactProvider.checkContactsPermission(getApplicationContext());
            } catch (MissingContactsPermissionException e) {
                e.printStackTrace();
                PermissionHelper.requestPermission(
                        Defaults.PermissionGroups.contactPermissions, MainActivity.currentActivity,
                        MainActivity.currentActivity, false
                );
            }
        }
        return result;
    }


    /**
     * Returns null if fetching throws. The date bounds are passed through unchanged.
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
     * Returns null without touching the database when the user cannot be fetched.
     */
    public User fetchAndStoreUser(long user_id, int user_site_id) {
        User user = getUser(user_id, user_site_id);
        if (user != null)
            db.saveUser((IUser) user);
        return user;
    }

    /**
     * Replaces the moment's comments with the pulled list and saves them under the moment's local
     * id, which must not be null.
     */
    private void synchronizeMoment(Moment moment) {
        Long momentId = moment.getMomentId();
        Integer momentSite = moment.getMomentSiteId();

        ArrayList<Moment.Comment> comments = pullComments(momentId, momentSite);
        moment.setComments(comments);
        db.saveMomentComments(moment.getId().longValue(), moment.getComments());
    }

    private void synchronizeMoments() {
        ArrayList<Pair<Moment,ArrayList<Pair<Long,Integer>>>> moments = db.loadMoments();
        for (Pair<Moment,ArrayList<Pair<Long,Integer>>> p : moments) {
            // Stops at the first moment whose attachments return false, and the remaining moments
            // are not processed in this pass.
            if (!synchronizeMomentAttachments(p.first, p.second))
                return;
        }
    }

    /**
     * Handles each (file id, file site id) pair. A complete existing attachment is skipped and an
     * incomplete one is downloaded again. A complete stored file is linked without downloading.
     * Anything else is downloaded and linked once stored. moment.getId() is unboxed into momentId,
     * so the moment must already have a local id; the download callback uses that copy. The shown
     * paths always return true.
     */
    private boolean synchronizeMomentAttachments(Moment moment, ArrayList<Pair<Long,Integer>> attachments) {
        // Get missing attachments and save them
        long momentId = moment.getId();

        for (Pair<Long,Integer> f :  attachments) {

            long file_id = f.first;
            int file_site = f.second;
            StoredFile res = db.getFileByFileId(file_id, file_site);
            Moment.MomentRef missingAtt = null;
            if (res != null)
                missingAtt = db.findMomentAttachment(res);  // if there is a partially downloaded file

            if (missingAtt != null) {
                boolean fullyDownloaded = false;
                // A NullPointerException while building the path counts as "not on disk" and does
                // not abort the loop. The flag only says whether the file exists.
                try { fullyDownloaded = (new File(missingAtt.getReferenceTarget().getFullPath(this))).exists(); } catch(NullPointerException e) {}
                // Status 100 marks a complete download. A lower status or a missing file starts a
                // download into the existing record.
                if ((missingAtt.getReferenceTarget().getStatus() != 100) || !fullyDownloaded) {
                    Log.w("ShakeItService", "synchronizeMomentAttachments: moment has an attachment record in the database, but seems to be incomplete. Redownloading. (moment = " + moment.toString() + ")");
                    try {
                        // No handler is passed, so this download creates no new attachment record
                        // and the existing one is kept.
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

                // The file is already complete locally but not linked to this moment, so only the
                // link is saved and nothing is downloaded.
                attach.setReferenceTarget(res);
                attach.setReferenceSiteId(moment.getId().longValue());
                db.saveMomentAttachment(moment.getId().longValue(), attach);

                continue;
            }

            // We have a new attachment, so let's download it.
            FileInfo fInfo = getFileInfo(file_id, file_site);
            // Without file info the size is unknown, so this file is skipped and no record is
            // created for it.
            if (fInfo == null) {
                Log.e("ShakeItService", "synchronizeMomentAttachments: can't get file info for file " + file_id + ", " + file_site);
                continue;
            }

            // The attachment for the moment doesn't exists in the DB yet so we have to create it
            StoredFile sf = new StoredFile(file_id, file_site, 0, fInfo.fileSize, 0, null, false, "image/jpeg");

            try {
                // The attachment record is written only in onFileStored. A download that fails
                // before storing the file leaves the moment without a record for it.
                downloadFile(sf, fInfo, new FileDownloadTask.FileDownloadHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFileStored(long fileId, StoredFile file) {
                        // The file is downloaded, save it as the moment's attachment
                        Moment.MomentRef attachment = new Moment.MomentRef();
                        attachment.setReferenceTarget(file);
                        db.saveMomentAttachment(momentId, attachment);
                    }

                    @Override
                    public void onChunkReceived(long fileId, StoredFile file) {
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }


    /**
     * Inner, non-static abstract class, so each instance needs an enclosing ShakeItService and
     * subclasses are created through a service reference.
     */
    public abstract class TransferCallback {

        public abstract void onFileInfo(StoredFile fReference, FileInfo info);
        public abstract void onFileNamed(StoredFile fReference, String filename);
        public abstract void onChatUpdated(StoredFile fReference);
        public abstract void onChatStatus(StoredFile fReference, int chatStatus);
    }

    /**
     * Also an inner class; onComplete and onError may throw, so callers must handle exceptions
     * from them.
     */
    public abstract class TransferCallback2 {

        public abstract void onStart();
        public abstract void onProgress(int progressInPercent);
        public abstract void onComplete(StoredFile storedFile) throws Exception;
        public abstract void onError(StoredFile storedFile) throws Exception;
    }

}
