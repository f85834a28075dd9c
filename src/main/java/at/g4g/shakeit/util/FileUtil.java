/*
 * Creates, names, locates and measures the local files behind IFile records, and decodes images
 * for display. Paths come from getFileUrl: getStorageDirectory picks a ShakeIt folder by storage
 * type, and resolveFileName reuses the name stored in ShakeItDatabase for the id pair or generates
 * a free one. loadFile and createFileAtPath create files only when external storage is mounted and
 * both storage permissions are granted, and return null otherwise. Chunk counts and resume points
 * come from calculateChunks and getFileSize. downloadFromUrl sends bitmaps through a Messenger
 * with arg1 code 1 or -1, which createCallbackHandler turns into BitmapCallback calls on the main
 * thread.
 */
package at.g4g.shakeit.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.MimeTypeMap;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.download.BitmapCallback;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.model.FileWithInformation;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.services.FileInfo;
import at.g4g.shakeit.services.FileService;
import at.g4g.shakeit.services.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class FileUtil implements FileManager {

    /**
     * Both permissions must be granted before any file is created on external storage.
     */
    private static ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    ));

    /**
     * The extension is stored as the information's file name, which is where generateFileName
     * reads an extension from; the file is then created through loadFile, so null comes back under
     * the same conditions.
     */
    @Override
    public IFile createFileFromId(Context context, IIdPair idPair, String extension, Integer storageType) throws IOException {
        IFileInformation info = createFileInformation();
        info.setFileId(idPair.getId());
        info.setFileSiteId(idPair.getSiteId());
        info.setStorageType(storageType);
        info.setFileName(extension);
        return loadFile(context, info);
    }

    /**
     * Returns null when external storage is not mounted or a storage permission is missing;
     * getStoragePath reduces the name to its last segment, turns a png name into jpg and always
     * uses storage type 0.
     */
    public IFile createFileAtPath(Context context, String name) throws IOException {
        FileWithInformation file = null;

        String url;
        if (isExternalStorageMounted()) {
            url = getStoragePath(context, name);

            if (PermissionHelper.areAllGranted(permissions, context)) {
                file = new FileWithInformation(url);
                file.createNewFile();
            } else
                Log.d("Error", "No Storage Permissions");

        }

        return file;
    }

    /**
     * Same rules as createFileAtPath, but the path comes from getFileUrl, so an id pair that
     * already has a stored name maps to that same path.
     */
    @Override
    public IFile loadFile(Context context, IFileInformation info) throws IOException {
        FileWithInformation file = null;

        String url = "";
        if (isExternalStorageMounted()) {
            url = getFileUrl(context, info);

            if (PermissionHelper.areAllGranted(permissions, context)) {
                file = new FileWithInformation(url, info);
                file.createNewFile();
            } else
                Log.d("Error", "No Storage Permissions");

        }

        return file;
    }

    /**
     * Copies the information's fields onto the record; the database id is replaced only when the
     * pair is already stored, and the MIME type only when the information has one, so earlier
     * values survive. The file name is taken from the record's own path, not from the information.
     */
    @Override
    public IFile updateFile(Context context, IFile file, IFileInformation info) {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        Long id = db.getFileStoreId(info.getFileId(), info.getFileSiteId());
        if (id != null)
            file.setDatabaseId(id);
        file.setChunks(info.getChunks());
        file.setChunkSize(info.getChunkSize());
        file.setPathOnDevice(info.getPathOnDevice());
        file.setFileId(info.getFileId());
        file.setFileSiteId(info.getFileSiteId());
        file.setFileName(getFileNameOf(file.getFile()));
        file.setSize(info.getSize());
        if (info.getMimeType() != null)
            file.setMimeType(info.getMimeType());
        file.setOwnerId(info.getOwnerId());
        file.setOwnerSiteId(info.getOwnerSiteId());
        file.setFileSize(info.getFileSize());
        file.setStorageType(info.getStorageType());
        return file;
    }

    /**
     * The extension goes into the file name field, so it only matters when the database has no
     * name for the pair.
     */
    @Override
    public String buildFileName(Context context, Integer storageType, Long id, Integer siteId, String fileExtension) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.storageType = storageType;
        fileInfo.fileId = id;
        fileInfo.fileSiteId = siteId;
        fileInfo.filename = fileExtension;

        return getFileUrl(context, fileInfo);
    }

    /**
     * Generated and sanitized names start with a separator, which joins them to the directory path
     * that is returned without a trailing one.
     */
    @Override
    public String getFileUrl(Context context, IFileInformation info) {
        String path = getStorageDirectory(context, info.getStorageType());
        return path + resolveFileName(context, info, path);
    }

    /**
     * getFileExtension returns a MIME type, so png content is detected by name: "/x/photo.png"
     * becomes "/photo.jpg" under the public ShakeIt folder.
     */
    public String getStoragePath(Context context, String name) {
        FileManager fileManager = ServiceLocator.getFileManager();
        String fileType = fileManager.getFileExtension(name);

        if (fileType.equals("image/png"))
            name = name.replace(".png", ".jpg");

        name = fileManager.sanitizeFileName(name);
        return getStorageDirectory(context, 0) + name;
    }

    /**
     * A name already stored for the id pair wins, so repeated lookups keep pointing at the same
     * file; an empty or missing name falls back to generation.
     */
    private String resolveFileName(Context context, IFileInformation info, String directory) {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);

        StoredFile file = db.getFileByFileId(info.getFileId(), info.getFileSiteId());
        String fileName = null;
        if (file != null && file.getFileName() != null && !file.getFileName().isEmpty()) {
            fileName = file.getFileName();
        } else {
            fileName = generateFileName(info, directory);
        }
        return fileName;
    }

    /**
     * Builds "/<fileId>_<siteId>[_n][.ext]" and raises n until no such file exists in the
     * directory. Example: id 42, site 3 and extension jpg give "/42_3.jpg", or "/42_3_1.jpg" if
     * that is taken. An id of -1 puts two random numbers in place of both ids, drawn anew on every
     * try. Once suffix 1000 is also taken the loop stops and returns that last name even though it
     * exists.
     */
    private String generateFileName(IFileInformation info, String path) {
        String newFileName = "";
        // calc file name with type
        String fileSubtype = org.apache.commons.io.FilenameUtils.getExtension(info.getFileName());
        // A png extension is written as jpg; an extension that is the Defaults.noString() value is
        // replaced by one derived from the MIME type.
        if (fileSubtype != null && !fileSubtype.isEmpty() && fileSubtype.equals("png"))
            fileSubtype = "jpg";
        else if (fileSubtype == Defaults.noString())
            fileSubtype = extensionFor(info.getMimeType());

        int i = 0;
        int maxFiles = 1000;
        Random random = new Random();
        while (true) {
            newFileName = File.separator +
                    String.format(Locale.US, "%d_%d%s%s",
                            info.getFileId() == -1 ? random.nextInt() : info.getFileId(),
                            info.getFileId() == -1 ? random.nextInt() : info.getFileSiteId(),
                            i == 0 ? "" : ("_" + i),
                            (fileSubtype != null && !fileSubtype.isEmpty()) ?  ("." + fileSubtype) : ""
                    );
            File file = new File(path + newFileName);
            if (!file.exists()) {
                break;
            }
            i++;
            if (i > maxFiles)
                break;
        }

        return newFileName;
    }

    /**
     * returns the extension for this file
     *
     * @param typeInfo Type Info String of the file
     * @return a string with the extension or {@link Defaults#noString()} if none is known
     */
    private String extensionFor(String typeInfo) {
        String fileSubtype = Defaults.noString();
        if (typeInfo != null) {
            // Only the three JPEG spellings are recognised; every other type, and null, keeps the
            // default.
            switch (typeInfo) {
                case "jpg":
                case "image/jpg":
                case "image/jpeg":
                    fileSubtype = "jpg";
                    break;
            }
        }
        return fileSubtype;
    }

    /**
     * Type 0 is the ShakeIt folder in the public external storage root, type 1 the ShakeIt folder
     * inside this app's external files directory; the folder is created on every call if absent,
     * and the path has no trailing separator.
     */
    public String getStorageDirectory(Context context, int storageType) {
        String directory = Defaults.noString();
        final String lastComp = "ShakeIt";
        if (storageType == 0) {
            directory = Environment.getExternalStorageDirectory().toString() + File.separator + lastComp;
        } else if (storageType == 1) {
            directory = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + lastComp;
        }

        File storageDir = new File(directory);
        storageDir.mkdirs();
        return directory;
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A record counts as valid only when its file exists, is non-empty and its saved progress is
     * 100.
     */
    @Override
    public boolean isFileValid(IFile file) {
        return file.getFile().exists() && file.getFile().length() > 0 && file.getTransferProgress() == 100;
    }

    @Override
    public void fetchFile(Context context, String fileUrl, BitmapCallback callback) {
        FileService.startBitmapCreation(context, fileUrl, createCallbackHandler(callback));
    }

    @Override
    public void downloadFromUrl(Context context, String fileUrl, Messenger callback) {
        // decodeFile returns null for a file it cannot decode rather than throwing, so that null
        // is sent with code 1; only an exception sends code -1.
        try {
            sendBitmap(callback, BitmapFactory.decodeFile(fileUrl));
        } catch (Exception e) {
            sendError(callback, "Error during decoding of: " + fileUrl);
        }
    }

    /**
     * Code 1 and the BITMAP key match what createCallbackHandler reads; a null Messenger sends
     * nothing and a RemoteException is only printed.
     */
    private static void sendBitmap(Messenger clientMessenger, Bitmap bitmap) {
        if (clientMessenger != null) {
            Message msg = new Message();
            msg.arg1 = 1;

            Bundle bundle = new Bundle();
            bundle.putParcelable("at.g4g.shakeit.listener.extra.BITMAP", bitmap);
            msg.setData(bundle);

            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void sendError(Messenger clientMessenger, String errorMsg) {
        if (clientMessenger != null) {
            Message msg = new Message();
            msg.arg1 = -1;

            Bundle bundle = new Bundle();
            bundle.putString("at.g4g.shakeit.listener.extra.REASON", errorMsg);
            msg.setData(bundle);

            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the MIME type for the text after the last dot, not the extension itself: "photo.png"
     * gives "image/png". A null name gives null, an unknown extension gives whatever MimeTypeMap
     * returns, and the octet-stream default survives only when splitting leaves no tokens.
     */
    @Override
    public String getFileExtension(String name) {
        String type = null;
        if (name != null) {
            type = "application/octet-stream";
            String[] tokens = name.split("\\.");
            String extension = null;
            if (tokens.length > 0) {
                extension = tokens[tokens.length - 1];
                if (extension != null) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
        }
        return type;
    }

    public String getFileNameOf(File file) {
        return sanitizeFileName(file.getAbsolutePath());
    }

    /**
     * Keeps the last path segment with a leading slash: "/sdcard/ShakeIt/a.jpg" gives "/a.jpg"; a
     * name without slashes just gets one prepended.
     */
    @Override
    public String sanitizeFileName(String path) {
        String filename = null;
        if (path != null) {
            String[] tokens = path.split("/");
            filename = "/" + tokens[tokens.length - 1];
        }
        return filename;
    }

    /**
     * Copies the upload file's bytes over the download file through file channels, then recomputes
     * chunk data with copyFile and takes the upload's device path. On an exception before copyFile
     * the download record comes back unchanged; both streams are closed in every case.
     */
    @Override
    public IFile mergeFiles(Context context, IFile uploadFile, IFile downloadFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        IFile returnFile = downloadFile;
        try {
            inputStream = new FileInputStream(uploadFile.getFile());
            outputStream = new FileOutputStream(downloadFile.getFile());
            FileChannel outputChannel = outputStream.getChannel();
            FileChannel inputChannel = inputStream.getChannel();
            long size = inputChannel.size();
            inputChannel.transferTo(0, size, outputChannel);
            returnFile = copyFile(context, downloadFile); //initiate file parameter
            returnFile.setPathOnDevice(uploadFile.getPathOnDevice());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnFile;
    }

    /**
     * Rounds up: a 250-byte file with chunk size 100 gives 3 chunks, a 200-byte file 2, an empty
     * file 0.
     */
    public int calculateChunks(File file, Long chunkSize) {
        Integer numChunks = Integer.valueOf(0);

        if (file.length() % chunkSize == 0) {
            numChunks = Utils.toInteger(file.length() / chunkSize);
        } else {
            numChunks = Utils.toInteger((file.length() / chunkSize) + 1);
        }
        Log.d("FILEUTIL", "calculateChunks: file length = " + file.length() + ", chunk size = " + chunkSize + ", numChunks = " + numChunks);

        return numChunks;

    }

    /**
     * A png is re-encoded as a JPEG copy in the ShakeIt folder and that copy becomes the record;
     * other types wrap the given path. A missing file gives null. The device path and file name
     * come from the original url, while MIME type and sizes come from the record's own file.
     */
    @Override
    public IFile loadFileByPath(Context context, String url) throws IOException {
        FileManager fileManager = ServiceLocator.getFileManager();
        IFile file;

        String type = fileManager.getFileExtension(url);

        if ("image/png".equals(type))
            file = fileManager.createFileFromPath(context, url);
        else
            file = new FileWithInformation(url);


        if (!file.getFile().exists())
            file = null;
        else {
            file.setPathOnDevice(url);
            file.setFileName(fileManager.sanitizeFileName(url));
            file.setMimeType(fileManager.getFileExtension(file.getFile().getAbsolutePath()));
            file.setSize(file.getFile().length());
            file.setFileSize(file.getFile().length());
        }

        return file;
    }

    /**
     * Throws IOException when storage is unavailable or the source cannot be decoded; the output
     * stream is closed either way.
     */
    @Override
    public IFile createFileFromPath(Context context, String url) throws IOException {
        IFile file = createFileAtPath(context, url);
        if (file == null)
            throw new IOException("Storage not available for: " + url);

        FileOutputStream fileOutputStream = new FileOutputStream(file.getFile());
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(url);
            if (bitmap == null)
                throw new IOException("Error during decoding of: " + url);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
        return file;
    }

    /**
     * The chunk size comes from the update tracker (upload_chunksize). Count and sizes are read
     * from the file on disk.
     */
    @Override
    public IFile copyFile(Context context, IFile file) {
        file.setChunkSize(ServiceLocator.getUpdateTracker().getCurrentUserId(context));
        file.setChunks(calculateChunks(file.getFile(), file.getChunkSize()));
        // Chunk count and total chunks are set equal, and size and file size both take the byte
        // length on disk.
        file.setTotalChunks(file.getChunks());
        file.setFileSize(file.getFile().length());
        file.setSize(file.getFile().length());
        return file;
    }

    /**
     * Returns the 1-based part number to resume from, not a size; with no saved progress it is 1.
     * Example: progress 50 of a 1000-byte file with chunk size 100 gives 500 bytes, so 5 parts are
     * done and 6 is returned; a partial last chunk adds 2 instead of 1.
     */
    @Override
    public int getFileSize(IFile file) {
        int size = 1;
        if (file.getTransferProgress() > 0) {
            int downloadedBytes = (int) ((file.getTransferProgress() * file.getSize()) / 100);
            size = (int) (downloadedBytes / file.getChunkSize());
            if (downloadedBytes % file.getChunkSize() != 0)
                size += 2;
            else
                size += 1;
        }
        return size;
    }


    @Override
    public IFileInformation createFileInformation() {
        return new FileInfo();
    }

    /**
     * Builds the record for the derived path without calling createNewFile, unlike loadFile, and
     * without checking storage or permissions.
     */
    @Override
    public IFile createFile(Context context, IFileInformation fileInfo) {
        String path = getFileUrl(context, fileInfo);
        return createFileWithInfo(path, fileInfo);
    }

    public IFile createFileWithInfo(String path, IFileInformation fileInfo) {
        return new FileWithInformation(path, fileInfo);
    }

    /**
     * Returns null without a callback; otherwise the Handler runs on the main looper and maps code
     * -1 to onError and 1 to onBitmapLoaded, ignoring other codes.
     */
    private static Handler createCallbackHandler(final BitmapCallback callback) {
        Handler fileCallbackHandler = null;

        if (callback != null) {
            fileCallbackHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    Integer resultCode = message.arg1;
                    Bundle bundle = message.getData();

                    switch (resultCode) {
                        case -1:
                            if (bundle != null) {
                                String reason = bundle.getString("at.g4g.shakeit.listener.extra.REASON", null);
                                callback.onError(reason);
                            }
                            break;
                        case 1:
                            if (bundle != null) {
                                Bitmap bitmap = bundle.getParcelable("at.g4g.shakeit.listener.extra.BITMAP");
                                callback.onBitmapLoaded(bitmap);
                            }
                    }
                }
            };
        }

        return fileCallbackHandler;
    }
}
