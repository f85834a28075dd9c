/*
 * Stores messages pulled from the server in the local database and keeps their read state and
 * attachments up to date. saveListWithLimit is the main path. storeMessages saves each message
 * under its chat and marks messages read, syncAttachments then links or downloads the files the
 * messages refer to, and finally the database and the message notifier are told about the change.
 * hasPendingMessages drives this path from the date that getLastSync computes. downloadFile
 * fetches attachment files chunk by chunk on the calling thread and reports to a DownloadCallback.
 */
package at.g4g.shakeit.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import at.g4g.shakeit.ShakeItFragment;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.interfaces.classes.IAttachment;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.interfaces.services.InteractionDao;
import at.g4g.shakeit.interfaces.services.MessageStore;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Interaction;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.SerializeableList;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.services.FileInfo;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.services.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageHelper implements MessageStore {
    private static ISerializeableList<IAttachment> attachments = new SerializeableList<IAttachment>();

    /**
     * Create a (custom) message object from given parameters
     */
    @Override
    public IMessage createMessage(IIdPair id, IIdPair senderId, IIdPair recipientId, int recipientType, byte[] content, int contentType, Date date,boolean forced, List<IInteractionTimestamp> read)  throws ModelException {
        return new at.g4g.shakeit.model.Message(id, senderId, recipientId, recipientType, content, contentType, date, forced, read);
    }

    /**
     * Load messages for given recipient
     */
    @Override
    public ISerializeableList<IMessage> loadMessages(Context context, Long recipientId, int recipientType) {
        // Wraps the recipient id and type in a pair, then loads through the single-recipient path.
        return getMessages(context, ServiceLocator.getIdPairConverter().createIdPair(recipientId, recipientType));
    }
    /**
     * Load all messages corresponding to given recipient
     */
    public ISerializeableList<IMessage> getMessages(Context context, IIdPair recipient) {
        List<IIdPair> recipients = new ArrayList<IIdPair>();
        recipients.add(recipient);
        return loadMessages(context,recipients);
    }
    /**
     * Load all messages corresponding to given recipients
     */
    public ISerializeableList<IMessage> loadMessages(Context context,List<IIdPair> ids) {
        // Loading is delegated to the message service obtained from ServiceLocator.
        return ServiceLocator.getMessageService().getMessages(context,ids);
    }

    /**
     * Store a list of custom messages
     */
    @Override
    public <T extends List & Serializable> boolean saveList(Context context, T list) {
        // Uses the value of Utils.getMillisSince2014 as the limit for marking messages read.
        return this.saveListWithLimit(context, list, Utils.getMillisSince2014());
    }
    /**
     * Store a list of custom messages, using the given time stamp when marking messages as read
     */
    @Override
    public <T extends List & Serializable> boolean saveListWithLimit(Context context, T list, long limit) {
        boolean result = false;
        // A null or empty list does nothing and returns false. The elements must be IMessage,
        // because storeMessages and syncAttachments iterate over the raw list as List<IMessage>;
        // any other element type throws a ClassCastException.
        if (list != null && list.size() > 0) {
            // Messages are saved first, then attachments are fetched for the same list. The
            // chat-change and new-message notifications come last, once both steps are done.
            storeMessages(context, list, limit);
            syncAttachments(context,list);
            ShakeItDatabase.getInstance(context).notifyChatsChanged();
            ServiceLocator.getMessageNotifier().notifyNewMessages(list);
            // Returns true for any non-empty list, whatever storeMessages or syncAttachments
            // report.
            result = true;
        }
        return result;
    }

    /**
     * Wrapper to store messages from server-side to local storage
     */
    public boolean storeMessages(Context context, List<IMessage> msgs, long limit) {
        boolean result = false;
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        AppConfiguration ac = new AppConfiguration(context);
        Pair<Long,Integer> loginPair = ac.getLoginPair();
        // These default settings from Utils are passed to every saveMessage call in this batch.
        Visit v = Utils.createDefaultSettings();
        // Read once, before any message of this batch is saved, so every message in the batch sets
        // the same chat start date. Null while no message was stored yet: no start date is set.
        Date lastSync = getLastSync(context);
        // Messages are handled one at a time. result becomes true as soon as any message reaches
        // saveMessage.
        for (IMessage msg : msgs) {
            ChatRecord cr = null;
            InteractionDao interactionDao = ServiceLocator.getInteractionDao();
            // Type 0: the interaction is keyed on the sender. The logged-in user's outgoing
            // messages in that chat are then marked read with the given limit.
            if (msg.getRecipientType() == 0) {
                try {
                    cr = interactionDao.createInteraction(context, msg.getSenderId(), msg.getSenderSiteId(), msg.getRecipientType());
                } catch (InsertException ie) {
                    ie.printStackTrace();
                    // A failed insert skips this message entirely: it is not saved, and no read
                    // state or start date is changed for it.
                    continue;
                }

                List<Long> messagesRead = db.getOutgoingMessageIds(loginPair.first, loginPair.second, cr.getId(), 4);
                db.markMessagesRead(messagesRead, limit);
            }
            // Type 1: the interaction is keyed on the recipient, and the sender is looked up as a
            // local user. If that lookup fails or finds nobody, only the read marking is skipped;
            // the message is still saved.
            if (msg.getRecipientType() == 1) {
                User u = null;
                try {
                    u = db.getUserByUserId(msg.getSenderId(), msg.getSenderSiteId());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (ModelException me) {
                    me.printStackTrace();
                }

                try {
                    cr = interactionDao.createInteraction(context, msg.getRecipientId(), msg.getRecipientSiteId(), msg.getRecipientType());
                } catch (InsertException ie) {
                    ie.printStackTrace();
                    continue;
                }
                if (u != null) {
                    // Marks the group's messages read for this sender, then passes the returned
                    // ids and the limit to markReadIfAllReceived for the same chat and sender.
                    ArrayList<Long> ids = db.markGroupMessagesRead(u.getId(), cr.getId(), limit, msg.getSenderId(), msg.getSenderSiteId());
                    db.markReadIfAllReceived(cr.getId(),msg.getSenderId(),msg.getSenderSiteId(),ids,limit);
                }
            }

            db.saveMessage(msg, cr, v);
            // Refreshes the read states of all chats from the server after each saved message. A
            // batch of n messages therefore fetches interactions for every chat n times.
            updateChatMessageStates(context);
            // Example: if the last stored message dates from 10:00:00, every chat touched by this
            // batch gets a start date of 10:00:02.
            if (lastSync != null)
                db.setChatStartDate(cr.getId(), lastSync.getTime());
            result = true;
        }
        return result;
    }

    /**
     * Updates the read state of the messages of all chats from the read information of the server
     */
    public boolean updateChatMessageStates(Context context) {
        boolean result = false;
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        List<Chat> chats = db.getAllChats();
        // Both branches fetch the chat's interactions from the server with the last two arguments
        // null. Only entries whose message exists locally change anything.
        for (Chat c : chats) {
            // Type 0: each matching message is marked read at the interaction's date. A
            // NullPointerException, for example from an interaction without a date, is logged and
            // only that entry is skipped.
            if (c.getType() == 0) {
                List<Interaction> readList = ServerClient.from(context).fetchInteractions(c.getUserId(), c.getSiteId(), c.getType(), null, null);
                for (Interaction read : readList) {
                    try {
                        Message m = db.getMessageByIds(read.getId(), read.getType());
                        if (m != null) {
                            db.markMessageRead(m.getId(), read.getDate().getTime());
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
            } else {
                // Other types: the read is recorded per reader, by user id and site id, through
                // markReadIfAllReceivedById.
                List<Interaction> readList = ServerClient.from(context).fetchInteractions(c.getUserId(), c.getSiteId(), c.getType(), null, null);
                for (Interaction read : readList) {
                    Message m = db.getMessageByIds(read.getId(), read.getType());
                    if (m != null) {
                        db.markReadIfAllReceivedById(c.getId(), read.getUserId(), read.getSiteId(), m.getId(), read.getDate().getTime());
                    }
                }
            }
        }
        // Always true once the loop finishes. Errors other than the caught NullPointerException
        // propagate to the caller.
        result = true;
        return result;
    }

    /**
     * Returns the date to sync messages from: the date of the last message of the logged in user
     * (or else the earliest message date), plus two seconds
     */
    @Override
    public Date getLastSync(Context context) {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        AppConfiguration ac = new AppConfiguration(context);
        Pair<Long,Integer> loginPair = ac.getLoginPair();
        // Takes the latest message of the logged-in user. If there is none, it falls back to the
        // earliest message date in the database.
        Date lastMessageDate = db.getLastMessageDate(loginPair.first, loginPair.second);
        if (lastMessageDate == null) {
            lastMessageDate = db.getEarliestMessageDate();
        }
        // The result stays null only when no message date is found. Example: 10:00:00 becomes
        // 10:00:02.
        if (lastMessageDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(lastMessageDate);
            c.add(Calendar.SECOND, 2);
            lastMessageDate = c.getTime();
        }
       return lastMessageDate;
    }

    /**
     * For each message with content type 2, 3, 4, 5 or 8, reads the remote file reference from its
     * content and makes sure the file is on disk and linked as an attachment. A message is skipped
     * when its attachment is already complete. It is linked to an existing stored file when that
     * file is already known, and downloaded otherwise.
     */
    public boolean syncAttachments(Context context, List<IMessage> messages) {
        boolean result = false;
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        try {
            for (IMessage m : messages) {
             /* download the file */
                if (m.getContentType() == 3 || // image
                        m.getContentType() == 2 || //audio message
                        m.getContentType() == 4 || //video
                        m.getContentType() == 8 || //audio
                        m.getContentType() == 5    // document
                        ) {
                    // The content holds the file reference: a little-endian 8-byte file id
                    // followed by a 4-byte site id. Content shorter than 12 bytes throws, and the
                    // outer catch turns that into a false result for the rest of the batch.
                    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(m.getContent().length).put(m.getContent());
                    // put leaves the position at the end of the buffer. rewind moves it back to
                    // byte 0 so that getLong reads from the start.
                    buffer.rewind();
                    buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

                    long fileId = buffer.getLong();
                    int fileSiteId = buffer.getInt();

                    Attachment a = db.getAttachment(m);

                    Log.d("", "synchronizeChatMessages: requesting file info for fileId = " + fileId + ", fileSiteId = " + fileSiteId);
                    FileInfo fileInfo = ServerClient.from(context).fetchFileInfo(fileId, fileSiteId);

                    // Without file info, which includes the size the completeness check needs,
                    // this message is skipped and the loop goes on.
                    if (fileInfo == null) {
                        Log.e("", "synchronizeChatMessages: can't get file info for fileId = " + fileId + ", fileSiteId = " + fileSiteId);
                        continue;
                    }
                    Log.d("", "synchronizeChatMessages: attachment file info: " + fileInfo.toString());
                    Log.d("", "synchronizeChatMessages: message: " + m.toString());
                    /* Check if message already has an attachment */
                    if (a != null) {
                        /* check, if file is complete */
                        File aFile = new File(a.getFile().getFullPath(context));
                        // Complete means status 100 (which downloadFile sets after the last
                        // chunk), the file exists, and its length equals the server's size.
                        // Otherwise the file is fetched again.
                        if (a.getFile().getStatus() == 100 && aFile.exists() && fileInfo.fileSize.longValue() == aFile.length()) {
                            Log.d("", "synchronizeChatMessages: message already has a complete attachment, skipping download (message = " + m.toString() + ")");
                            continue;
                        }
                        Log.w("", "synchronizeChatMessages: message has an attachment record in the database, but seems to be incomplete. Redownloading. (message = " + m.toString() + ")");
                    }
                    /* Check if file with the same file id already exists in the
                       database (was downloaded at another point in time, possibly
                       by someone else)
                    */
                    StoredFile f = db.getFileByFileId(fileId, fileSiteId);
                    // A stored file with the same file id and site id is reused, so the same file
                    // is not downloaded twice.
                    if (f != null) {
                        Log.d("", "synchronizeChatMessages: attachment file already downloaded from somewhere else. Not downloading it.");
                        /* don't download, just create the attachment entry */
                        int attachmentType = -1;

                        // Maps content type to attachment type: 3 gives 0, 5 gives 1, 2 gives 2, 4
                        // gives 3 and 8 gives 4. onFileSaved below uses the same mapping.
                        if (m.getContentType() == 3) {
                            attachmentType = 0;
                        } else if (m.getContentType() == 5) {
                            attachmentType = 1;
                        } else if (m.getContentType() == 2) {
                            attachmentType = 2;
                        } else if (m.getContentType() == 4) {
                            attachmentType = 3;
                        } else if (m.getContentType() == 8) {
                            attachmentType = 4;
                        }

                        Attachment attachment = new Attachment(
                                m.getId(),
                                attachmentType,
                                f
                        );
                        db.upsertAttachment(attachment);
                    } else {
                        // Only content type 2 is stored with file type 1; every other type uses 0.
                        int fileType = 0;
                        if (m.getContentType() == 2) { /* audio file */
                            fileType = 1;
                        }

                        // MIME type by content type: 3 is image/jpeg, 2 is audio/mpeg, 4 is
                        // video/mp4 and 8 is audio/mp3. Type 5 and anything else use
                        // application/octet-stream. Only the image case is exported to the media
                        // store afterwards.
                        String contentType = "application/octet-stream";
                        if (m.getContentType() == 3) {
                            contentType = "image/jpeg";
                        } else if (m.getContentType() == 5) {
                            contentType = "application/octet-stream";
                        } else if (m.getContentType() == 2) {
                            contentType = "audio/mpeg";
                        } else if (m.getContentType() == 4) {
                            contentType = "video/mp4";
                        } else if (m.getContentType() == 8) {
                            contentType = "audio/mp3";
                        }

                        /* Create a new StoredFile for the attachment */
                        final StoredFile file = new StoredFile(fileId, fileSiteId, 0, fileInfo.fileSize, fileType, null, false, contentType);
                        // downloadFile names the file if it has no name yet and runs on this
                        // thread. onFileSaved has therefore already upserted the attachment by the
                        // time it returns.
                        File downloadedFile = downloadFile(
                                context, file, fileInfo, new DownloadCallback() {

                                    private Attachment savedAttachment = null;

                                    @Override
                                    public void onFileInfo(StoredFile file,
                                                           FileInfo fileInfo) {
                                    }

                                    @Override
                                    public void onProgress(StoredFile file,
                                                           int progress) {

                                    }

                                    @Override
                                    public void onFileSaved(StoredFile file,
                                                            String filePath) {
                                        try {
                                            // Same mapping as in the reuse branch. A content type
                                            // outside the outer filter would get -1.
                                            int attachmentType = 2;

                                            if (m.getContentType() == 3) {
                                                attachmentType = 0;
                                            } else if (m.getContentType() == 5) {
                                                attachmentType = 1;
                                            } else if (m.getContentType() == 2) {
                                                attachmentType = 2;
                                            } else if (m.getContentType() == 4) {
                                                attachmentType = 3;
                                            } else if (m.getContentType() == 8) {
                                                attachmentType = 4;
                                            } else {
                                                attachmentType = -1;
                                            }

                                            savedAttachment = new Attachment(
                                                    m.getId(),
                                                    attachmentType,
                                                    file
                                            );
                                            db.upsertAttachment(savedAttachment);
                                        } catch (ModelException e1) {
                                            // A ModelException only loses the attachment row; the
                                            // downloaded file stays on disk.
                                            e1.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(StoredFile file) {

                                    }

                                }
                        );
                        // split("/")[0] takes the part before the slash, for example "image" from
                        // "image/jpeg". A null from a failed download is not exported.
                        if (file.getContentType().split("/")[0].equals("image") &&
                                downloadedFile != null) {
                            exportTo(context, downloadedFile);
                        }
                    }
                }
            }
            // Reached only if no message threw. Any exception stops the remaining messages and
            // returns false, but keeps whatever was already saved.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Hooks for file download progress, passed to downloadFile.
     */
    public abstract static class DownloadCallback {
        /**
         * Called once before any chunk is fetched, with the server's file info.
         */
        public abstract void onFileInfo(StoredFile file, FileInfo fileInfo);

        /**
         * Receives the status after each chunk, as a whole percentage.
         */
        public abstract void onProgress(StoredFile file, int progress);

        /**
         * Called once the file is fully written and marked cached, with its absolute path.
         */
        public abstract void onFileSaved(StoredFile file, String filePath);

        /**
         * Called after the partial file has been deleted.
         */
        public abstract void onFailed(StoredFile file);
    }

    /**
     * Downloads a file chunk by chunk (1 to fileInfo.chunks) into its storage folder and reports
     * through the callback. A failed chunk deletes the partial file and gives null.
     */
    private static File downloadFile(Context context, StoredFile file, FileInfo fileInfo, DownloadCallback callback) {
        ServerClient client = ServerClient.from(context);
        callback.onFileInfo(file, fileInfo);
        // Only a file without a name gets one, built from its storage type, remote id, position
        // and the server's file name.
        if (file.getFileName() == null)
            file.setFileName(Utils.buildFileName(context, file.getStorageType(), file.getRemoteId(), file.getPosition(), fileInfo.filename));
        File out = new File(file.getFullPath(context));
        try {
            FileOutputStream os = new FileOutputStream(out);
            try {
                // Chunks are numbered from 1 and written in order into a single stream.
                for (int chunk = 1; chunk <= fileInfo.chunks; chunk++) {
                    os.write(client.fetchFilePart(file.getRemoteId(), file.getPosition(), chunk));
                    // Integer percent: with 3 chunks the status goes 33, 66, 100, so the last
                    // chunk always yields exactly 100. With zero chunks the loop is skipped, and
                    // an empty file is reported as saved.
                    file.setStatus(chunk * 100 / fileInfo.chunks);
                    callback.onProgress(file, file.getStatus());
                }
            } finally {
                // Closed in finally, so the stream is released before a failed file is deleted.
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting the file keeps a partial download from later passing for a complete one.
            out.delete();
            callback.onFailed(file);
            return null;
        }
        file.setCached(true);
        callback.onFileSaved(file, out.getAbsolutePath());
        return out;
    }


    /**
     * Register an image file with the media store
     */
    @Override
    public void exportTo(Context context, File filePath) {
        // Inserts a row with the file's path and MIME type image/jpeg into the external images
        // table of MediaStore; the file itself stays where it is.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, filePath.getAbsolutePath());
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    /**
     * Pulls new messages from the server since the last sync and stores them.
     * Returns true if there was a date to sync from, false otherwise
     */
    @Override
    public boolean hasPendingMessages(Context context) {
        boolean hasMessages = false;
        // Goes through the store registered in ServiceLocator rather than this instance.
        MessageStore helper = ServiceLocator.getMessageStore();
        Date lastSync = helper.getLastSync(context);
        // Returns true whenever a sync date exists, even if the pull brings nothing. With no
        // stored messages there is no date, and nothing is pulled.
        if (lastSync != null) {
            helper.saveList(context, ServerClient.from(context).pullNewMessagesSince(lastSync));
            hasMessages = true;
        }
        return hasMessages;
    }


}
