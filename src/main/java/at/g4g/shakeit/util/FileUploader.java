/*
 * Uploads a device file to the server in fixed-size chunks and resumes from a stored chunk index.
 * uploadFile resolves the file through findOrFetchFile, which reuses the database record for the
 * device path or registers and stores a new server file. It then sends each remaining chunk with
 * putPartOfFile and saves progress to the database after each one. Progress, the finished file,
 * completion and errors go to a Messenger as arg1 2, 3, 1 and -1.
 */
package at.g4g.shakeit.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.services.CurrentUserIdProvider;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.services.ServiceLocator;

import java.io.FileInputStream;

public class FileUploader implements CurrentUserIdProvider {

    /**
     * Caches the upload_chunksize setting, loaded on the first getCurrentUserId call and shared by
     * all instances.
     */
    private static Long chunkSize = null;

    /**
     * Resumes at the 1-based chunk index from the file manager: it skips (index - 1) full chunks
     * in the stream, then sends chunks up to and including getChunks(). For example, with chunk
     * size 1000, file size 2500 and 3 chunks, starting at 1 sends 1000, 1000 and 500 bytes and
     * reports 40, 80 and 100 percent; starting at 2 skips 1000 bytes first.
     */
    public static void uploadFile(Context context, String deviceFilePath, Messenger messenger) throws Exception {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        IFile uploadFile = findOrFetchFile(context, deviceFilePath);
        if (uploadFile == null) {
            sendUploadError(messenger, "Couldn't find file " + deviceFilePath);
            return;
        }
        FileInputStream fis = new FileInputStream(uploadFile.getFileName());
        try {
        Integer chunkStartIndex = ServiceLocator.getFileManager().getFileSize(uploadFile);
        Long currentSize = uploadFile.getChunkSize() * (chunkStartIndex-1);
        fis.skip(currentSize);
        sendUploadProgress(messenger, uploadFile.getTransferProgress());
        uploadloop:
        for (int chunkIndex = chunkStartIndex; chunkIndex < uploadFile.getChunks() + 1; chunkIndex++) {
            // The last chunk shrinks to the bytes left, so the buffer never reaches past the end
            // of the file.
            Long chunkSize = (uploadFile.getFileSize() - currentSize) >= uploadFile.getChunkSize() ? uploadFile.getChunkSize() : uploadFile.getFileSize() - currentSize;
            byte[] buffer = new byte[Utils.toInteger(chunkSize)];
            fis.read(buffer, 0, Utils.toInteger(chunkSize));
            if (ServerClient.from(context).putPartOfFile(uploadFile.getFileId(), uploadFile.getFileSiteId(), buffer) != null) {
                currentSize += chunkSize;
                uploadFile.setTransferProgress((int)((currentSize*100)/uploadFile.getFileSize()));
                db.storeFile(uploadFile);
                sendUploadProgress(messenger, uploadFile.getTransferProgress());
            }
            else {
                // Clearing uploadFile suppresses the uploaded-file and complete messages after the
                // loop, so a failed chunk yields only the error message.
                uploadFile = null;
                sendUploadError(messenger, "Couldn't send chunk " + chunkIndex + " to server");
                break uploadloop;
            }
        }
        } finally {
            // The stream is closed even when a server call throws; the exception still reaches the
            // caller.
            fis.close();
        }
        if (uploadFile != null) {
            sendUploadedFile(messenger, uploadFile);
            sendUploadComplete(messenger);
        }
    }

    private static void sendUploadedFile(Messenger messenger, IFile file) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = 3;
            Bundle data = new Bundle();
            data.putSerializable("at.g4g.shakeit.listener.extra.UPLOADED_FILE", file);
            msg.setData(data);
            try {
                messenger.send(msg);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void sendUploadError(Messenger messenger, String reason) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = -1;
            Bundle data = new Bundle();
            data.putString("at.g4g.shakeit.listener.extra.UPLOAD_ERROR_REASON", reason);
            msg.setData(data);
            try {
                messenger.send(msg);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void sendUploadComplete(Messenger messenger) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = 1;
            try {
                messenger.send(msg);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void sendUploadProgress(Messenger messenger, Integer progress) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = 2;
            Bundle data = new Bundle();
            data.putInt("at.g4g.shakeit.listener.extra.UPLOAD_PROGRESS", progress);
            msg.setData(data);
            try {
                messenger.send(msg);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored record for the device path when there is one. Otherwise it loads the file
     * from the path, copies it, registers it on the server for an id pair and merges it with a
     * file built from that id. It then stamps the logged-in user's ids as owner and stores it, so
     * a later call for the same path finds it in the database. Returns null when the path yields
     * no file.
     */
    private static IFile findOrFetchFile(Context c, String deviceFilePath) throws Exception {
        ShakeItDatabase db = ShakeItDatabase.getInstance(c);
        FileManager fileManager = ServiceLocator.getFileManager();
        IFile uploadFile = db.getFileByDevicePath(deviceFilePath);
        if (uploadFile == null) {
            uploadFile = fileManager.loadFileByPath(c, deviceFilePath);
            if (uploadFile != null) {
                IFile newUploadFile = fileManager.copyFile(c, uploadFile);
                newUploadFile = fileManager.mergeFiles(c, newUploadFile, fileManager.createFileFromId(c, getIdPair(c, newUploadFile), newUploadFile.getFileName(), 0 ));
                Pair<Long, Integer> ownId = new AppConfiguration(c).getLoginPair();
                newUploadFile.setOwnerId(ownId.first.longValue());
                newUploadFile.setOwnerSiteId(ownId.second.intValue());
                db.storeFile(newUploadFile);
                uploadFile = newUploadFile;
            }
        }
        return uploadFile;
    }

    /**
     * Creates the server-side entry from the file's name, size, chunk size, chunk count and MIME
     * type, and wraps the returned id and site id.
     */
    private static IIdPair getIdPair(Context context, IFile uploadFile) throws Exception {
        Pair<Long, Integer> ids = ServerClient.from(context).createFile(uploadFile.getFileName(), uploadFile.getFileSize(), uploadFile.getChunkSize(), uploadFile.getChunks(), uploadFile.getMimeType());
        return new IdPair(ids.first, ids.second);
    }

    /**
     * Returns the upload_chunksize setting as a Long, parsed once and then served from the static
     * cache; a non-numeric setting makes Long.valueOf throw.
     */
    @Override
    public Long getCurrentUserId(Context context) {
        if (chunkSize == null) {
            AppConfiguration conf = new AppConfiguration(context);
            chunkSize = Long.valueOf(conf.getString("upload_chunksize"));
        }
        return chunkSize;
    }
}
