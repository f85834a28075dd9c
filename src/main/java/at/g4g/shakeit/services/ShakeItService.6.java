package at.g4g.shakeit.services;

import android.app.Service;
import android.os.Binder;
import android.util.Log;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Interaction;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.Message2;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ShakeItService extends Service{
    public static Preferences appPreferences = null;

    ShakeItDatabase database;

    public static ArrayList<Object> pendingObjects = new ArrayList<>();


    private long chunkSize;



    private ServerClient apiClient;


    private int failureCount = 0;


    /**
     * Each group of steps has its own try block, so a failure in one still lets the later ones
     * run. The returned owner is null when the server gave no user data or the first step threw.
     * The profile is then stored with a null owner.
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

            // Chat settings are pulled even when the own user could not be fetched, unless
            // fetching it threw.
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
                if (profile != null && database.replaceProfile(profile, owner)) {
                    Log.d("ShakeItService", "Pull Profile Done");
                }

        }
        catch (Exception e) {
            Log.e("ShakeItService", "Pull Profile failed");
        }


        // Picture slots 1 to 3 share one try block, so an exception in an earlier slot skips the
        // remaining ones.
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
     * Failures are logged only; previously saved settings stay as they were.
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
     * Exceptions are not caught here, so one that escapes stops the loop for the remaining
     * contacts. The second record is stored only when the first pull succeeded, and it is stored
     * even if it came back null.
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



    protected boolean pullIncomingShakes2() {
        ArrayList<Message2> response = pullIncomingShakes();
        if (response == null) {
            Log.e("ShakeItService", "Error during pullIncomingShakes!");
            return false;
        }
        Log.d("ShakeItService", "pullIncomingShakes success!");
        for (Message2 message : response)
            Log.d("ShakeItService", "    " + message.getId() + ", " + message.getType() + ", " + message.getText() + ", " + message.getDate());
        HashMap<String, Boolean> usersFetched = new HashMap<>();

        // Senders are fetched once per "id:type" key. A key is marked even when the fetch returned
        // null, so a failed sender is not retried within this call.
        for (Message2 message : response) {
            String userKey = String.valueOf(message.getId()) + ":" + String.valueOf(message.getType());
            if (!usersFetched.containsKey(userKey)) {
                User user = fetchAndStoreUser(message.getId(), message.getType());
                if (user != null) {
                    fetchUserAvatar(user);
                    database.saveUser(user);
                }
                usersFetched.put(userKey, true);
            }
        }

        boolean success;

        // The stored shakes are replaced with the whole response, even when some sender records
        // could not be fetched.
        success = database.replaceIncomingShakes(response);

        return success;
    }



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


    protected boolean pullLookAroundRequests2() {
        ArrayList<Message2> response = pullLookAroundRequests();
        if (response == null) {
            Log.e("ShakeItService", "Error during pullLookAroundRequests!");
            return false;
        }
        Log.d("ShakeItService", "pullLookAroundRequests success!");
        for (Message2 message : response)
            Log.d("ShakeItService", "    " + message.getId() + ", " + message.getType() + ", " + message.getText() + ", " + message.getDate());


        boolean success;

        success = database.replaceLookAroundRequests(response);

        return success;
    }



    protected boolean pullShakeRequests2() {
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
     * Type 0 refreshes the single chat partner and type 1 refreshes the group; other types only
     * sync messages. Always returns true, whatever the user lookup or message sync outcome.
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
     * Chats are saved before each one is processed, so the chat rows exist when their users and
     * messages are stored. Because processChatUpdate always returns true, this returns false only
     * when the chat list itself cannot be pulled.
     */
    protected boolean pullOpenChats2() {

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
     * Always returns true. A failure on a single interaction is caught and skips only that entry,
     * so one missing message or user does not stop the rest.
     */
    protected boolean syncMessageSeenTimestamps(Chat chat, Date fromDate, Date toDate) {
        Log.d("ShakeItService", "Start syncing Message Seen Timestamp");

        // For a type 0 chat only the message's readers are looked up. Other chats also get a read
        // receipt per reader and a read mark once all recipients have it.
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
                        userId = database.getUserByUserId(e.getUserId(),e.getSiteId()).getRowId();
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
     * A non-null startdate pulls from that date with no upper bound and leaves both the seen
     * timestamps and the stored chat start date untouched. Without a startdate, limit false asks
     * the server for a start date with no upper bound. limit true bounds the pull by the stored
     * chat start date. Both of those paths read "messages_load_count", so appPreferences must be
     * set first.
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

                // A stored start date of 0 means the chat has not been synchronized yet, so
                // topDate stays null and the pull has no upper bound.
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

        if (messages == null) {
            Log.e("ShakeItService", "synchronizeChatMessages: Error pulling messages for chat " + chat.toString());
            return false;
        }

        Log.d("ShakeItService", "synchronizeChatMessages: Success pulling messages for chat " + chat.toString());

        database.saveMessages(Utils.toIMessages(messages), chat, visit);



        // Seen timestamps and the new start date are recorded only for pulls the method bounded
        // itself. A failed timestamp sync is logged and still lets the start date advance, so the
        // next limited call stops at bottomDate.
        if (bottomDate != null && startdate == null) {

            try {
                syncMessageSeenTimestamps(chat, bottomDate, topDate);
            }catch (Exception e){
                e.printStackTrace();
            }
            // sobald einmal synchronisiert wird oder die syncMessageSeenTimestamps funktion ausgeführt wurde, setzen wir als topdate.
            database.setChatStartDate(chat.getId(), bottomDate.getTime());
        }

        // The result reflects only the attachment downloads; a successful message save followed by
        // a failed attachment still returns false.
        boolean success = downloadMessageAttachments(messages);

        return success;
    }


    private boolean downloadMessageAttachments(ArrayList<Message> messages) {
        boolean success = false;

        try {

            for (Message message : messages) {
                // Only content types 3, 5, 2, 4 and 8 carry a file reference; any other message is
                // left alone.
                if (message.getContentType() != 3 && message.getContentType() != 2 && message.getContentType() != 4 && message.getContentType() != 8 && message.getContentType() != 5)
                    continue;

                // the content holds the file id followed by the file site id
                ByteBuffer byteBuffer = ByteBuffer.allocate(message.getContent().length).put(message.getContent());
                ((Buffer) byteBuffer).rewind();
                // Byte order only affects reads made after it is set, so setting it after the
                // rewind still applies to both getLong and getInt below.
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                long fileId = byteBuffer.getLong();
                int fileSiteId = byteBuffer.getInt();

                // check if we already have the file in the database
                Attachment existingAttachment = database.getAttachment(message);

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

                    // A stored attachment counts as complete only when its status is 100, the
                    // local file exists and its length equals the server size. For example, 40000
                    // bytes on disk against a fileSize of 52000 means it is downloaded again.
                    if (!(existingAttachment.getFile().getStatus() == 100 && checkFile.exists() && info.fileSize == checkFile.length())) {
                        Log.w("ShakeItService", "synchronizeChatMessages: message has an attachment record in the database, but seems to be incomplete. Redownloading. (message = " + message.toString() + ")");
                    } else {
                        Log.d("ShakeItService","synchronizeChatMessages: message already has a complete attachment, skipping download (message = " + message.toString() + ")");
                        continue;
                    }
                }

                // A file already stored under the same id and site id is linked to this message
                // without a new transfer, so one file shared by several messages is fetched once.
                StoredFile file = database.getFileByFileId(fileId, fileSiteId);

                if (file != null) {
                    Log.d("ShakeItService", "synchronizeChatMessages: attachment file already downloaded from somewhere else. Not downloading it.");
                    // Content type maps to attachment type as 3 to 0, 5 to 1, 2 to 2, 4 to 3 and 8
                    // to 4. The -1 default cannot be reached, because the filter above lets only
                    // these five types through.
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

                // Only content type 2 gets storage type 1; all other attachments use 0.
                int storageType = 0;
                if (message.getContentType() == 2) {
                    storageType = 1;
                }

                // Content type 5 and any unlisted type keep the generic octet-stream mime.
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



                file = new StoredFile(fileId, fileSiteId, 0, info.fileSize, storageType, null, false, mime);

                // file doesn't yet exist in database, start downloading it
                java.io.File downloadedFile = downloadFile(file, info, new TransferCallback2() {
                    @Override
                    public void onComplete(StoredFile file) {
                        Attachment attachment = new Attachment(message.getId(), 0, file);
                        database.upsertAttachment(attachment);
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onError(StoredFile file) {
                        Log.e("ShakeItService", "Complete file download failed!");
                    }

                    @Override
                    public void onStart() {
                    }
                });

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





    public int getFailureCount() {
        return failureCount;
    }


    /**
     * This and the following server wrappers swallow every exception. Failure shows up only as
     * null or false, which callers cannot tell apart from a genuine null or false answer.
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
     * Returns null on an exception and the server's list otherwise, so an empty list and a failed
     * call stay distinguishable.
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


    /**
     * onComplete and onError may throw, so whoever invokes them must handle the exception.
     */
    public abstract class TransferCallback2 {
        public abstract void onStart();
        public abstract void onProgress(int progress);
        public abstract void onComplete(StoredFile file) throws Exception;
        public abstract void onError(StoredFile file) throws Exception;
    }

    public abstract class TransferCallback {
        public abstract void onFileNamed(StoredFile newName, String oldName);
        public abstract void onFileInfo(StoredFile stored, FileInfo info);
        public abstract void onChatStatus(StoredFile storedPictureFile, int status);
        public abstract void onChatUpdated(StoredFile storedPictureFile);
    }

    /**
     * Gives clients that bind to the service direct access to this running instance.
     */
    public class LocalBinder extends Binder {
        public ShakeItService getService() {
            return ShakeItService.this;
        }
    }
}
