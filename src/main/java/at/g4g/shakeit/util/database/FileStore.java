/*
 * Looks up file records, preferring the "file_information" table and falling back to "file_store",
 * and maps the chosen row into an IFile through the file manager. Each public lookup builds a
 * SelectionSpec against file_store column names; findFile first rewrites that selection onto
 * file_information column names, and only when no row is found there reruns the original spec on
 * file_store. The "profile_picture" table links a profile picture _id to a file_store_id, and
 * getFile and getFileId translate between the two in opposite directions. Every query runs through
 * the writable DatabaseAccessor, and each cursor is closed on both the found and not-found paths.
 */
package at.g4g.shakeit.util.database;

import android.content.Context;
import android.database.Cursor;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.DatabaseAccessor;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.SelectionSpec;
import at.g4g.shakeit.interfaces.services.DatabaseHelper;
import at.g4g.shakeit.interfaces.services.FileDao;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.services.ServiceLocator;

public class FileStore implements FileDao {

    public IFile getFileById(Context context, long fileId) throws NotInDatabaseException {
        // The selection uses file_store names; findFile may rewrite it for file_information while
        // keeping the same argument.
        SelectionSpec spec = ServiceLocator.databaseHelper().queryWithArgs("file_store", localFileColumns(), "_id = ?", new String[]{String.valueOf(fileId)});
        return findFile(context, spec);
    }

    public IFile getFileByPair(Context context, IIdPair idPair) throws NotInDatabaseException {
        SelectionSpec spec = ServiceLocator.databaseHelper().queryWithArgs("file_store", localFileColumns(), "fileId = ? AND fileSiteId = ?",
                new String[]{String.valueOf(idPair.getId()), String.valueOf(idPair.getSiteId())});
        return findFile(context, spec);
    }

    @Override
    public IFile getFileByVersion(Context context, long timestamp, int fileSiteId) throws NotInDatabaseException {
        IFile file = null;
        // The timestamp is used as the id half of the pair, so the lookup matches fileId =
        // timestamp and fileSiteId = fileSiteId.
        IIdPair idPair = ServiceLocator.idPairFactory().createIdPair(timestamp, fileSiteId);
        file = getFileByPair(context, idPair);
        return file;
    }

    @Override
    public IFile getFile(Context context, long fileId) throws NotInDatabaseException {
        // The argument is treated as a profile_picture _id: its file_store_id is read first, and
        // that id is then used for the file lookup.
        long profilePictureId = findProfilePictureFileId(context, fileId);
        return  getFileById(context, profilePictureId);
    }

    private long findProfilePictureFileId(Context context, long profilePictureId) throws NotInDatabaseException {

        DatabaseHelper helper = ServiceLocator.databaseHelper();
        DatabaseAccessor db = helper.getWritableDatabase();

        // The default value is only a placeholder; it is either overwritten from the row or the
        // method throws.
        long fileId = Defaults.noLong();
        SelectionSpec spec = helper.queryWithArgs("profile_picture",
                new String[] {"file_store_id"}, "_id = ?",
                new String[] {String.valueOf(profilePictureId)});
        Cursor cursor = db.query(context, spec);

        if (cursor.moveToNext()) {
            // The column is found by name, so the projection must include "file_store_id".
            int columnIndex = cursor.getColumnIndex("file_store_id");
            fileId = cursor.getLong(columnIndex);

        } else {
            cursor.close();
            throw new NotInDatabaseException();
        }
        cursor.close();

        return fileId;
    }

    @Override
    public long getFileId(Context context, IIdPair idPair) throws NotInDatabaseException {
        long fileId = -1;
        // Reverse of getFile: the file's database id is mapped back to the _id of the
        // profile_picture row pointing at it; a missing file or missing link raises
        // NotInDatabaseException.
        IFile fileStore = getFileByPair(context, idPair);
        fileId = findProfilePictureId(context, fileStore.getDatabaseId());
        return fileId;
    }

    private IFile findFile(Context context, SelectionSpec spec) throws NotInDatabaseException {
        IFile file = null;
        try {
            // file_information wins when both tables have a match; file_store is consulted only
            // after a NotInDatabaseException, and its own failure propagates to the caller.
            file = findFileInInformation(context, spec);
        } catch (NotInDatabaseException e) {
            file = findFileInStore(context, spec);
        }
        return file;
    }

    private IFile findFileInStore(Context context, SelectionSpec spec) throws NotInDatabaseException {
        DatabaseAccessor db = ServiceLocator.databaseHelper().getWritableDatabase();
        Cursor cursor = db.query(context, spec);

        IFile file = null;
            // Only the first matching row is mapped.
            if (cursor.moveToNext()) {
                file = readLocalFile(context, cursor);
            } else {
            cursor.close();
            throw new NotInDatabaseException();
        }
        cursor.close();
        return file;
    }

    private IFile findFileInInformation(Context context, SelectionSpec spec) throws NotInDatabaseException {
        IFile file = null;
        DatabaseHelper helper = ServiceLocator.databaseHelper();
        DatabaseAccessor db = helper.getWritableDatabase();

        String selectionString = "";
        // Rewrites the file_store selection onto file_information columns by substring checks,
        // tried in this order: a selection naming both fileId and fileSiteId, then filename, then
        // _id. For example "_id = ?" with arg "42" becomes "file_store_id = ?" with "42".
        // Unrecognised selections pass through unchanged, and the original args are reused as is,
        // so their count and order must fit the rewritten clause.
        if (spec.getSelection().contains("fileId") && spec.getSelection().contains("fileSiteId")) {
            selectionString = "file_id = ? AND file_site_id = ?";
        } else if (spec.getSelection().contains("filename")) {
            selectionString = "file_name = ?";
        } else if (spec.getSelection().contains("_id")) {
            selectionString = "file_store_id = ?";
        } else {
            selectionString = spec.getSelection();
        }

        SelectionSpec newSpec = helper.queryWithArgs("file_information", fileInformationColumns(), selectionString, spec.getSelectionArgs());
        Cursor cursor = db.query(context, newSpec);

        if (cursor.moveToNext()) {
            file = readFileInformation(context, cursor);
        } else {
            cursor.close();
            throw new NotInDatabaseException();
        }
        cursor.close();
        return file;
    }

    private IFile readFileInformation(Context context, Cursor cursor) {
        FileManager manager = ServiceLocator.fileManager();
        IFileInformation information = manager.createFileInformation();

        // Columns are fetched by name, so each name read here must appear in
        // fileInformationColumns; their order in that array does not matter.
        information.setDatabaseId(cursor.getLong(cursor.getColumnIndex("file_store_id")));
        information.setFileId(cursor.getLong(cursor.getColumnIndex("file_id")));
        information.setFileSiteId(cursor.getInt(cursor.getColumnIndex("file_site_id")));
        information.setOwnerId(cursor.getLong(cursor.getColumnIndex("owner_id")));
        information.setOwnerSiteId(cursor.getInt(cursor.getColumnIndex("owner_site_id")));
        information.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
        information.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        information.setStorageType(cursor.getInt(cursor.getColumnIndex("storage_type")));
        information.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
        information.setChunks(cursor.getInt(cursor.getColumnIndex("chunks")));
        information.setTotalChunks(cursor.getInt(cursor.getColumnIndex("total_chunks")));
        information.setChunkSize(cursor.getLong(cursor.getColumnIndex("chunk_size")));
        // The integer flag counts as complete only when it is exactly 1.
        information.setComplete(cursor.getInt(cursor.getColumnIndex("is_complete")) == 1 ? true : false);
        information.setSize(cursor.getLong(cursor.getColumnIndex("size")));

        // When the path on device equals Defaults.noString() and the owner differs from the
        // current id pair in both id and site id, the stored file name is replaced by a sanitized
        // form of the file's URL from the file manager.
        if (information.getPathOnDevice() == Defaults.noString() &&
                information.getOwnerPair().getId() != Defaults.IdPairDefaults.currentIdPair().getId() &&
                information.getOwnerPair().getSiteId() != Defaults.IdPairDefaults.currentIdPair().getSiteId()) {

            String fileUrl = manager.getFileUrl(context, information);
            String fileName = manager.sanitizeFileName(fileUrl);

            information.setFileName(fileName);
        }

        IFile file = manager.createFile(context, information);
        // Transfer progress and the device path are set on the IFile after it is built from the
        // information object.
        file.setTransferProgress(cursor.getInt(cursor.getColumnIndex("transfer_progress")));
        file.setPathOnDevice(cursor.getString(cursor.getColumnIndex("file_path_on_device")));
        return file;
    }

    private IFile readLocalFile(Context context, Cursor cursor) {
        FileManager manager = ServiceLocator.fileManager();
        IFileInformation information = manager.createFileInformation();

        // file_store has no owner or chunk columns, so those fields are not set here, and fileSize
        // fills both the file size and the size.
        information.setDatabaseId(cursor.getLong(cursor.getColumnIndex("_id")));
        information.setFileId(cursor.getLong(cursor.getColumnIndex("fileId")));
        information.setFileSiteId(cursor.getInt(cursor.getColumnIndex("fileSiteId")));
        information.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
        information.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
        information.setStorageType(cursor.getInt(cursor.getColumnIndex("storageType")));
        information.setMimeType(cursor.getString(cursor.getColumnIndex("mimeType")));
        information.setComplete(cursor.getInt(cursor.getColumnIndex("localComplete")) == 1);
        information.setSize(cursor.getLong(cursor.getColumnIndex("fileSize")));

        if (information.getPathOnDevice() == Defaults.noString() &&
                information.getOwnerPair().getId() != Defaults.IdPairDefaults.currentIdPair().getId() &&
                information.getOwnerPair().getSiteId() != Defaults.IdPairDefaults.currentIdPair().getSiteId()) {

            String fileUrl = manager.getFileUrl(context, information);
            String fileName = manager.sanitizeFileName(fileUrl);

            information.setFileName(fileName);
        }

        IFile file = manager.createFile(context, information);
        file.setTransferProgress(cursor.getInt(cursor.getColumnIndex("transfer_progress")));
        return file;
    }

    /**
     * Projection for file_information queries; it must contain every column read in
     * readFileInformation.
     */
    private String[] fileInformationColumns() {
        String[] columns = {"_id", "file_store_id", "file_id", "file_site_id", "owner_id", "owner_site_id", "file_size",
                "file_name", "file_path_on_device", "storage_type", "mime_type", "chunks", "total_chunks", "chunk_size", "size",
                "transfer_progress", "is_complete"};
        return columns;
    }

    /**
     * Projection for file_store queries; it must contain every column read in readLocalFile, and
     * "_id" is also required by the file_information rewrite.
     */
    private String[] localFileColumns() {
        String[] columns = {"_id", "fileId", "fileSiteId", "fileSize", "filename", "mimeType", "storageType", "transfer_progress", "localComplete"};
        return columns;
    }

    public long findProfilePictureId(Context context, long fileId)  throws NotInDatabaseException {

        long profilePictureId = -1;
        DatabaseHelper helper = ServiceLocator.databaseHelper();

        // Selects profile_picture rows whose file_store_id equals the given id and projects only
        // _id, which getStoreId then reads.
        SelectionSpec spec = helper.queryWithArgs("profile_picture",
                new String[] {"_id"}, "file_store_id = ?",
                new String[] {String.valueOf(fileId)});

        profilePictureId = getStoreId(context, spec);
        return profilePictureId;
    }

    public long getStoreId(Context context, SelectionSpec spec) throws NotInDatabaseException {
        long fileStoreId = Defaults.noLong();
        DatabaseAccessor db = ServiceLocator.databaseHelper().getWritableDatabase();
        Cursor cursor = db.query(context, spec);

        // Reads the "_id" column of the first row, so the spec must project it; no row raises
        // NotInDatabaseException after closing the cursor.
        if (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex("_id");
            fileStoreId = cursor.getLong(columnIndex);
        } else {
            cursor.close();
            throw new NotInDatabaseException();
        }
        cursor.close();

        return fileStoreId;
    }
}
