package at.g4g.shakeit.services;

import android.app.Service;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.util.Log;
import at.g4g.shakeit.core.ShakeItResult;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class ShakeItService extends Service {

    private static final String TAG = ShakeItService.class.getSimpleName();

    private ServerClient        apiClient;

    ShakeItDatabase             database;

    public static Preferences   appPreferences  = null;

    /**
     * Bytes per upload chunk. calculateChunks divides by it, so it must be above zero, and each
     * chunk casts it to int.
     */
    private long                chunkSize;

    private LinkedList<Integer> queuedValues    = new LinkedList<>();

    /**
     * Upload callbacks. onError is called when the server record cannot be created, and the others
     * follow the order described on uploadFile.
     */
    public abstract class TransferCallback2 {
        public abstract void onStart() ;
        public abstract void onComplete(StoredFile sf) throws Exception ;
        public abstract void onProgress(int percentage) ;
        public abstract void onError(StoredFile sf) throws Exception;
    }

    /**
     * Uploads a file: creates the server record, copies the file into the local store, then sends
     * it chunk by chunk. Callback order is onComplete after the local copy, onProgress per chunk,
     * onProgress(100), then onStart. The original file is deleted only after every chunk has been
     * sent, so it stays in place if any step throws.
     */
    private StoredFile uploadFile(File file,
            int storageType, String contentType, TransferCallback2 callback)
            throws Exception {

        // The server record comes first because its ids go into the local file name. If it fails,
        // both ids stay null and the file is still copied and saved locally before onError and the
        // throw.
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

        if (contentType.split("/")[0].equals("image")) {
            addImageToGallery(uploaderVersion);
        }

        /* Now copy the original file into the file store. */

        org.apache.commons.io.FileUtils.copyFile(file, uploaderVersion);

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

        /* Now read the file chunk-by-chunk and send them to the server */

        InputStream fileIS = new FileInputStream (uploaderVersion);

        try {

            byte[] buffer = null;

            long numChunks = calculateChunks(uploaderVersion);

            long fileLength = uploaderVersion.length();
            long totalBytesUploaded = 0;

            for (long chunkNum = 0; chunkNum < numChunks; chunkNum++) {

                int chunkSize = (int) this.chunkSize;
                int offset = 0;

                // Only the last chunk can be short. For example, with a 2500-byte file and
                // 1000-byte chunks, the chunk sizes are 1000, 1000 and 500.
                if (chunkNum == (numChunks - 1) && uploaderVersion.length() % this.chunkSize != 0) {
                    chunkSize = (int) (uploaderVersion.length() % this.chunkSize);
                }

                buffer = new byte [chunkSize];

                Log.d(TAG, "uploadFile: getting a new chunk sized " + chunkSize);

                do {

                    // read may return fewer bytes than asked, so the loop runs until the buffer is
                    // full.
                    int readBytes = fileIS.read (buffer, offset, chunkSize - offset);

                    // End of file before the chunk is full means the file is shorter than the
                    // length used to count the chunks.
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

                // For example, after the second of three chunks of a 2500-byte file, 2000 * 100 /
                // 2500 = 80. An empty file gives zero chunks, so this division is never reached.
                int status = (int) ((totalBytesUploaded * 100) / fileLength);

                sf.setStatus(status);
                database.saveStoredFile(sf);

                if (callback != null) {
                    callback.onProgress(status);
                }

            }

            // The status is set to 100 here only when a callback is present. Otherwise the last
            // per-chunk value stays, which is already 100 once all bytes have been sent.
            if (callback != null) {

                sf.setStatus(100);
                database.saveStoredFile(sf);

                callback.onProgress(100);
                callback.onStart();

            }

        } finally {
            fileIS.close();
        }

        file.delete();

        Log.d(TAG, "uploadFile: successful file upload to the server!");

        return sf;

    }

    /**
     * Same first half as uploadFile: server record, local copy, saved StoredFile, onError or
     * onComplete. No chunks are sent and the original is kept. The returned ids are meant for
     * uploadChunks.
     */
    private Triple<Long, Integer, StoredFile> uploadFileReturningIds(
            File file, int storageType, String contentType, TransferCallback2 callback) throws Exception {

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

        if (contentType.split("/")[0].equals("image")) {
            addImageToGallery(uploaderVersion);
        }

        /* Now copy the original file into the file store. */

        org.apache.commons.io.FileUtils.copyFile(file, uploaderVersion);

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
     * Sends an already stored file in chunks with no callback. The status is always saved as 100
     * at the end.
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
     */
    private void addImageToGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Download callbacks, called in this order: onFileInfo, onFileNamed, onChatStatus per chunk,
     * then onChatStatus(100) and onChatUpdated on success.
     */
    public abstract class TransferCallback {
        public abstract void onFileInfo(StoredFile sf, FileInfo fi) ;
        public abstract void onChatUpdated(StoredFile sf);
        public abstract void onFileNamed(StoredFile sf, String absFileName) ;
        public abstract void onChatStatus(StoredFile sf, int percentage) ;
    }

    /**
     * Returns the local file, or null when no storage name can be found or a chunk cannot be
     * fetched. A partly written file is deleted in the second case.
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

        // The size comes from the server info, and it is also the divisor for the progress
        // percentage below.
        sf.setSize(fi.fileSize);

        if (callback != null) {
            callback.onFileInfo(sf, fi);
        }

        Pair<Boolean, String> fileNameInfo = Utils.getStorageFileInfo(this,
                sf.getStorageType(), sf.getRemoteId(), sf.getPosition(), fi.filename);

        String absFileName = fileNameInfo.second;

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

            long chunkNo = 1;
            long chunkBytesWritten = 0;

            for(;;) {

                // Server chunk numbers start at 1 and end at fi.chunks inclusive.
                if (chunkNo > fi.chunks) {
                    break;
                }

                byte[] chunkToWrite = getPartOfFile(sf.getRemoteId(), sf.getPosition(), (int) chunkNo);

                if (chunkToWrite == null) {

                    Log.e(TAG, "Can't download chunk " + chunkNo +
                            " of file " + fi.filename + "!");

                    /* We can't download the file, so we'll remove it. */
                    downloadFile.delete();
                    // A null downloadFile tells the code after the loop to skip the completed
                    // status and to return null.
                    downloadFile = null;
                    break;

                }

                fileOS.write(chunkToWrite);

                chunkBytesWritten += chunkToWrite.length;

                int percentage = (int) ((chunkBytesWritten * 100) / fi.fileSize);

                sf.setStatus(percentage);

                database.saveStoredFile(sf);

                if (callback != null) {
                    callback.onChatStatus(sf, percentage);
                }

                chunkNo++;

            }

            // The file is marked cached only when every chunk was written.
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
     * Every wrapper below catches all exceptions from the client and returns null or false
     * instead, so callers cannot tell a server refusal from a transport failure.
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

    public boolean sendGroupchatInvitation(
            long chatId, int chatSiteId, long userId, int userSiteId) {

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
     * Rounds up. For example, 2500 bytes at 1000 per chunk gives 3, 2000 bytes gives 2, and 0
     * bytes gives 0.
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

    public ContactSettings pullContactSettings(long userId, int siteId) {

        // The default object is always replaced. On failure the caller gets null, never an empty
        // ContactSettings.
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

    public Pair<Long, Integer> createFile(File file, String mimeType) {

        Pair<Long, Integer> rv = null;

        // The chunk count and size sent here come from the same chunkSize the upload loops use, so
        // the server's expected count matches the number of putPartOfFile calls.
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


    public ArrayList<Triple<Integer, Long, Integer>> pullExchangedMedia(long contactId,
            int contactSiteId) {

        // On failure this returns null rather than the empty list created here.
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
     * The message is saved locally before sending and saved again afterwards with the send result
     * in the visit score.
     */
    private ShakeItResult sendMessage(Chat c, Message m, boolean sendMessageOrPhone)
            throws ModelException {

        ShakeItResult rv = new ShakeItResult (true);

        // Server time is preferred so that message order matches the server. Device time is used
        // only when that call fails.
        Date messageDate = pullTimestamp();

        if (messageDate == null) {

            Log.e(TAG, "sendMessage: error pulling the current time from the server, using the system time");

            messageDate = new Date();

        };

        m.setTimestamp(messageDate);

        /* Store the message locally before sending it. */

        ArrayList<Message> result = new ArrayList<Message> ();

        result.add(m);

        Visit v = new Visit(0L, 0, 1, sendMessageOrPhone ? 1 : 0);

        database.saveMessages(Utils.toMessageList(result), c, v);

        try {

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

        // Protocol error code 7 gives score 3. Otherwise success gives 0 and failure, including an
        // exception during the send, gives 2.
        if (rv != null && rv.getProtocolErrorCode() == 7) {

            v.setScore(3);

        } else {

            v.setScore(rv.isSuccess() ? 0 : 2);

        }

        database.saveMessages(Utils.toMessageList(result), c, v);

        // The visit timestamp is taken from the message id only after the message has been saved
        // twice.
        v.setTimestamp(m.getId());

        database.saveVisit(v);

        return rv;

    }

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

        // On failure this returns null rather than the empty list created here.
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

    public long sendShakeRequest(long contactId, int contactSiteId,
            String text) {

        long rv;

        try {
            rv = apiClient.sendShakeRequest(contactId, contactSiteId, text);
        } catch (Exception ex) {

            Log.e(TAG, "Exception caught during sendShakeRequest");
            ex.printStackTrace();

            // Any exception gives 2L, the same value as a server reply of 2.
            rv = 2L;

        }

        return rv;

    }

    public boolean updatePosition(double lat, double lng) {

        boolean rv = false;

        // appPreferences is static and must be set before this call. When the flag is off, the
        // server is not called and false is returned, the same as a failed update.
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

}
