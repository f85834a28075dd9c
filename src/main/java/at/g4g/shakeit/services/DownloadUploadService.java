/*
 * Runs file transfers off the caller's thread as an IntentService. Callers send an action string
 * with its extras, startDownload being the helper for DOWNLOAD_FILE. onHandleIntent picks the
 * branch by action and reads the extras and an optional Messenger; the private methods check their
 * input and pass it to FileTransferService or FileUploader. Each handoff is wrapped so an
 * exception is printed and the intent ends with no reply from this class.
 */
package at.g4g.shakeit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import at.g4g.shakeit.interfaces.classes.IAttachment;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.services.FileTransferService;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.FileUploader;

import java.util.ArrayList;

public class DownloadUploadService extends IntentService {

    public DownloadUploadService() {
        super("DownloadUploadService");
    }

    public static void startDownload(Context context, IIdPair fileIds, IFileInformation fileInformation, Handler target) {

        Intent intent = new Intent(context, DownloadUploadService.class);

        intent.setAction("at.g4g.shakeit.services.action.DOWNLOAD_FILE");
        intent.putExtra("at.g4g.shakeit.services.extra.FILE_IDS", fileIds);
        intent.putExtra("at.g4g.shakeit.services.extra.FILEINFO", fileInformation);

        // The Messenger wraps the caller's Handler so replies from the transfer code can reach it;
        // leaving target null means no extra and a null messenger later.
        if(target != null)
            intent.putExtra("at.g4g.shakeit.services.extra.HANDLER", new Messenger(target));

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        Messenger messenger = intent.getParcelableExtra("at.g4g.shakeit.services.extra.HANDLER");

        final String action = intent.getAction();
        if ("at.g4g.shakeit.services.action.DOWNLOAD_FILE".equals(action)) {
            // Both extras are cast to the concrete IdPair and FileInfo classes, so the objects
            // passed to startDownload must be of those types or this throws ClassCastException.
            final IdPair fileIds = (IdPair) intent.getSerializableExtra("at.g4g.shakeit.services.extra.FILE_IDS");
            final FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("at.g4g.shakeit.services.extra.FILEINFO");

            downloadFile(fileIds, fileInfo, messenger);

        } else if ("at.g4g.shakeit.services.action.UPLOAD_FILE".equals(action)) {

            final String filePath = intent.getStringExtra("at.g4g.shakeit.services.extra.FILEPATH");

            uploadFile(filePath, messenger);

        } else if ("at.g4g.shakeit.services.action.DOWNLOAD_ATTACHMENT".equals(action)) {

            // The cast is unchecked: only the list itself is checked as an ArrayList, and its
            // element types are not verified here.
            @SuppressWarnings("unchecked")
            final ArrayList<IAttachment> attachments = (ArrayList<IAttachment>) intent.getSerializableExtra("at.g4g.shakeit.services.extra.MESSAGE_ATTACHMENT");
            downloadAttachments(attachments, messenger);

        } else if ("at.g4g.shakeit.services.action.DOWNLOAD_USER_AVATAR".equals(action)) {

            final User user = (User) intent.getSerializableExtra("at.g4g.shakeit.services.extra.USER");
            downloadUserAvatar(user, messenger);
        }
    }

    private void downloadUserAvatar(User user, Messenger messenger) {

        // The user id and the avatar id must both be non-null and positive; an avatar id of 0,
        // say, drops the request silently with nothing sent to the messenger.
        if (user == null
                || user.getId() == null
                || user.getId() <= 0
                || user.getAvatarId() == null
                || user.getAvatarId() <= 0) {
            return;
        }

        FileTransferService fileTransferService = ServiceLocator.getFileTransferService();
        try {
            fileTransferService.sendUser(this, user, messenger);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadAttachments(ArrayList<IAttachment> attachments, Messenger messenger) {

        if (attachments == null) {
            return;
        }

        // An empty list is skipped as well, so the transfer service is only reached with at least
        // one attachment.
        if (attachments.size() > 0) {

            FileTransferService fileTransferService = ServiceLocator.getFileTransferService();
            try {
                // Any exception here is logged.
                fileTransferService.sendAttachments(this, attachments, messenger);
            } catch (Exception e) {
                //TODO: maybe notify the user?
                e.printStackTrace();
            }
        }
    }

    private void uploadFile(String filePath, Messenger messenger) {

        // A null or empty path returns early without touching FileUploader.
        if (filePath == null || filePath.length() <= 0) {
            return;
        }

        try {
            FileUploader.uploadFile(this, filePath, messenger);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadFile(IdPair fileIds, FileInfo fileInfo, Messenger messenger) {

        if (fileIds == null) {
            return;
        }

        // Only fileIds is checked; fileInfo may be null here and is passed on as it is to the
        // transfer service's uploadFile.
        FileTransferService fileTransferService = ServiceLocator.getFileTransferService();
        try {
            fileTransferService.uploadFile(this, fileIds, fileInfo, messenger);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
