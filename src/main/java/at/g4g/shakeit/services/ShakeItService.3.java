package at.g4g.shakeit.services;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.core.ShakeItResult;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShakeItService extends Service
{
    /**
     * Static and null until assigned; the own-moment sync and the message methods read it without
     * a null check, so it must be set before they run.
     */
    public static Preferences appPreferences = null;
    public static ArrayList<Object> sharedObjects = new ArrayList<>();
    ShakeItDatabase database;
    private ServerClient apiClient;

    public abstract class TransferCallback2
    {
        public abstract void onStart();
        public abstract void onProgress(int progress);
        public abstract void onComplete(StoredFile chat) throws Exception;
        public abstract void onError(StoredFile chat) throws Exception;
    }

    /**
     * Callbacks handed to uploadFile; in this class only onChatUpdated carries data into the
     * outgoing message.
     */
    public abstract class TransferCallback
    {
        public abstract void onChatUpdated(StoredFile chat);
        public abstract void onChatStatus(StoredFile chat, int status);
        public abstract void onFileInfo(StoredFile chat, FileInfo info);
        public abstract void onFileNamed(StoredFile chat, String alias);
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
        // With an initial count, the caller's startDate is always replaced by the server's answer,
        // even when that answer is null. A null startDate then reaches pullMoments, which the
        // error log calls pulling everything.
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

        // Each pair holds a moment and the file id and site id pairs of its attachments.
        List<Pair<Moment, ArrayList<Pair<Long, Integer>>>> moments = pullMoments(userId, siteId, startDate, endDate);

        //the moments themselves are stored at first (without attachments)...
        List momentsOnly = new ArrayList();
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
            momentsOnly.add(moment.first);

        // All moments are saved before any user lookup or attachment work, so the attachment
        // records saved below refer to moments already in the database.
        database.saveMoments(momentsOnly);

        //Need to check the users and their profile images
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
        {
            Moment currentMoment = moment.first;

            try
            {
                // Only users missing from the local database are fetched. A ModelException for one
                // moment is printed and the loop goes on with the next.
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

        // Runs only after every moment is saved and its unknown users are fetched.
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
        {
            synchronizeMoment(moment.first);
        }

        //...then comes the attachments (files) of the moment:
        for (Pair<Moment, ArrayList<Pair<Long, Integer>>> moment: moments)
        {
            // One MomentRef serves all attachments of a moment; site id, target and reference id
            // are all set again on each pass before it is saved.
            Moment.MomentRef momentRefAttachment = new Moment.MomentRef();
            for (Pair<Long, Integer> momentRef: moment.second)
            {
                // The moment's id is stored as the reference site id and is also the key passed to
                // saveMomentAttachment.
                momentRefAttachment.setReferenceSiteId(moment.first.getMomentId());
                StoredFile checkedFile = database.getFileByFileId(momentRef.first, momentRef.second);
                StoredFile createdFile = null;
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
                    // Read back after saving so the attachment points at the stored record. If
                    // that read gives null, the unsaved placeholder is used as the target instead.
                    createdFile = database.getFileByFileId(momentRef.first, momentRef.second);
                }

                if (createdFile != null)
                    momentRefAttachment.setReferenceTarget(createdFile);
                else
                    momentRefAttachment.setReferenceTarget(checkedFile);

                // Always null here, so every attachment is saved without a reference id of its
                // own.
                momentRefAttachment.setReferenceId(null);
                database.saveMomentAttachment(momentRefAttachment.getReferenceSiteId(), momentRefAttachment);
            }
        }
        Log.d("ShakeItService", "Done basic synchronize Moments!");
    }

    /**
     * Same per-moment steps as synchronizeBasicMoments for a single pair, without fetching unknown
     * users; here the target is always the record read back after saving the placeholder.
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
        // The pair holds the own user id first and the site id second.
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
     * Any exception is printed and turned into false.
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
     * Returns null when the call throws, so callers must check for null.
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
        Pair<Group, ArrayList<Pair<Long, Integer>>> infos = getGroup(groupId, siteId);
        if (infos != null)
        {
            Log.d("ShakeItService", "   " + infos.first.toString());
            Log.d("ShakeItService", "   Members:");
            for (Pair<Long, Integer> id: infos.second)
                Log.d("ShakeItService", "      userId = " + id.first + ", siteId = " + id.second);

            //Need to fetch the group avatar:
            fetchGroupAvatar(infos.first);

            // A failed save is only logged; the members are still fetched and saved below.
            boolean updated = database.saveGroup(infos.first,
                    infos.second);

            if (!updated)
            {
                Log.e("ShakeItService", "updateGroup failed!");
            }

            // Each member is fetched from the server one by one. getUser gives null on any
            // exception, which is logged, and the loop goes on with the next member.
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
    public boolean removeGroupMember(long groupId, int groupSiteId, long userId, int userSiteId)
    {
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
     * @param ownerId: the new owner id of the group
     * @param ownerSiteId: the new owner site id of the group
     *
     * @return: true on success, false otherwise
     */
    public boolean updateGroup(Group group, String name, String description, long ownerId, int ownerSiteId)
    {
        boolean result = false;

        try {
            result = apiClient.updateGroup(group.getGroupId(), group.getSiteId(), name, description, ownerId, ownerSiteId);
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
                result = false;
                group.setName(name);
                group.setDescription(description);
                group.setOwnerId(ownerId);
                group.setOwnerSiteId(ownerSiteId);
                // No member list is passed here, unlike in refreshGroup.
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
        boolean confirmIsSet = false;

        //identify the current settings (priority: chat <- contact)
        DisplayOptions chatSettings = database.getChatSettings();
        ContactSettings contactsettings = database.getContactSettings(targetChat.getUserId(), targetChat.getSiteId(),
                "contact_setting");
        // A contact's own setting wins only when isNotGlobal() is true; otherwise the chat-wide
        // settings decide.
        confirmIsSet = (contactsettings.isNotGlobal() ? contactsettings.isAlwaysForceSendReceiptConfirmation() : chatSettings.isArchived());

        // Body bytes use the platform default charset, unlike file names, which are encoded as
        // UTF-8.
        Message chatMessage = new Message(null, //oid
                null,
                (Long) appPreferences.getLoginPair().first,
                (Integer) appPreferences.getLoginPair().second,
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

        final int REQUIRED_WIDTH=32;
        final int REQUIRED_HIGHT=32;
        //Decode image size
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // The first pass reads only the dimensions, without allocating pixels, so the sample size
        // can be picked before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localFile.getAbsolutePath(), opts);
        final int height = opts.outHeight;
        final int width = opts.outWidth;

        opts = new BitmapFactory.Options();
        // Sampling only divides both sides by the chosen factor; the thumbnail is not resized to
        // exactly 32x32. A factor of 4, for example, turns a 1024x768 picture into 256x192.
        opts.inSampleSize = Utils.calculateInSampleSize(width, height, REQUIRED_WIDTH, REQUIRED_HIGHT);
        opts.inJustDecodeBounds = false;
        Bitmap localFileBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(),opts);

        Log.d("ShakeItService", "sendPictureMessage: image scaled down to thumbnail: " + localFileBitmap.getWidth() + "x" + localFileBitmap.getHeight());

        ByteArrayOutputStream bos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            // JPEG quality 50 of 100 keeps the embedded thumbnail small.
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

        // A null caption becomes empty, so the length prefix is then 0 and the thumbnail follows
        // straight after it.
        if (caption == null) caption = "";

        //we're inserting the pairs of length (int, 4 bytes) and string followed by the thumbnail picture
        ByteBuffer contentBuffer = ByteBuffer.allocate(4 + caption.getBytes().length + (outputBlob != null ? outputBlob.length : 0));
        contentBuffer.order(ByteOrder.LITTLE_ENDIAN);
        contentBuffer.putInt(caption.getBytes().length);
        contentBuffer.put(caption.getBytes());
        //small picture at the end
        contentBuffer.put(outputBlob);

        // Sent as image/jpeg whatever format the local file has.
        return sendMessageWithAttachment(targetChat,
                localFile,
                3,
                0,
                contentBuffer.array(),
                forceConfirm, "image/jpeg");
    }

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

        // The main type is the text before the first slash, so "video/mp4" takes the video branch.
        // A MimeType without a slash is compared whole, and a null MimeType throws.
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
        // Final so the upload callback can fill it in. Its id, site id, type, subtype and date are
        // set only inside onChatUpdated, so if that callback never runs the message is sent with
        // whatever new Message() gives it.
        final Message chatMessage = new Message();
        // Only message type 2, used by sendAudioMessage, uploads with the voice flag set to 1;
        // every other type uploads with 0.
        int voiceFlag = messageType == 2 ? 1 : 0;

        //upload the attachment
        try
        {
            uploadFile(localFile,
                    voiceFlag, mimeType, new TransferCallback()
                    {
                        @Override
                        public void onFileNamed(StoredFile chat, String alias)
                        {
                            Log.d("CallBack: ", "onFileNamed");
                        }

                        @Override
                        public void onFileInfo(StoredFile chat, FileInfo info)
                        {
                            Log.d("CallBack: ", "onFileInfo");
                        }

                        @Override
                        public void onChatStatus(StoredFile chat, int status)
                        {
                            Log.d("CallBack: ", "onChatStatus");
                        }

                        @Override
                        public void onChatUpdated(StoredFile chat)
                        {
                            Log.d("CallBack: ", "onChatUpdated");

                            // The message takes the uploaded file's id and site id as its own.
                            chatMessage.setMessageId(chat.getFileId());
                            chatMessage.setSiteId(chat.getSiteId());

                            //create chat message
                            chatMessage.setMessageType(messageType);
                            chatMessage.setMessageSubType(messageSubType);
                            chatMessage.setMessageDate(new java.util.Date());
                        }
                    });
        }
        catch (Exception e)
        {
            //mark the flags of an already stored message:
            if (chatMessage.getMessageId() != Defaults.ContentDefaults.nullLong())
            {
                Visit messageFlags = database.getMessageFlags(chatMessage.getMessageId());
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
        // Always uploaded as audio/mp4 with type and subtype 2, which also sets the voice flag.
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
        // Layout: an 8-byte little-endian moment id, a 4-byte site id, then the caption with no
        // length prefix. Moment id 5, site 1 and caption "ok" give 8 + 4 + 2 = 14 bytes; a null
        // caption gives exactly 12.
        ByteBuffer contentBuffer = ByteBuffer.allocate(12 + (caption != null ? captionData.length : 0));
        contentBuffer.order(ByteOrder.LITTLE_ENDIAN);
        contentBuffer.putLong(momentId);
        contentBuffer.putInt(momentSiteId);
        if (caption != null)
        {
            //caption at the end
            contentBuffer.put(captionData);
        }

        Message chatMessage = new Message(null, //oid
                null,
                (Long) appPreferences.getLoginPair().first,
                (Integer) appPreferences.getLoginPair().second,
                1,
                contentBuffer.array(),
                new Date(),
                false);
        //create message flags
        ArrayList<Message> chatMessages = new ArrayList<>();
        chatMessages.add(chatMessage);
        // The last flag field is 1 only when forceConfirm is set.
        Visit messageFlags = new Visit(
                0L,
                1,
                0,
                forceConfirm ? 1 : 0
        );

        // The message and its flags are stored locally first. It is sent only if the save succeeds
        // and leaves an id on the message; otherwise an exception is thrown and nothing is sent.
        if (database.saveMessages(Utils.toMessageList(chatMessages), targetChat, messageFlags))
        {
            if (chatMessage.getMessageId() != Defaults.ContentDefaults.nullLong())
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

}
