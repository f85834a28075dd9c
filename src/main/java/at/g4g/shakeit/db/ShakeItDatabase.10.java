package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.model.FileWithInformation;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Date;

/**
 * SQLite access for files, file information, moments, messages and profiles. Every successful
 * write posts a table change event on the default EventBus naming the changed table.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {

    static private ShakeItDatabase instance = null;

    /**
     * Needed to build FileWithInformation instances and local file names.
     */
    final private Context context;
    /**
     * Returns a MomentRef for the associated StoredFile, or null if the StoredFile is not associated with a moment
     */
    public Moment.MomentRef findMomentAttachment( StoredFile storedFile )
    {
        Moment.MomentRef ref = null;

        // A null storedFile returns null without touching the database.
        if ( storedFile != null ) {
            Cursor cr = getReadableDatabase().query( "moment_attachment", new String[]{"_id", "moment_id"}, "file_store_id = ?",
                    new String[]{String.valueOf(storedFile.getId())}, null, null, null);

            // Only the first matching attachment is used; setReferenceId gets the
            // moment_attachment _id and setReferenceSiteId gets moment_id.
            if (cr.moveToNext()) {
                ref = new Moment.MomentRef();
                ref.setReferenceId(cr.getLong(0));
                ref.setReferenceTarget(storedFile);
                ref.setReferenceSiteId(cr.getLong(1));
            }

            cr.close();
        }
        return ref;
    }
    /**
     * Replaces the whole exchanged_media set for (userId, siteId): old rows are deleted and the
     * triples inserted in one transaction. An empty list leaves the pair with no rows.
     */
    public boolean updateExchangedMedia(long userId, int siteId, ArrayList<Triple<Integer, Long, Integer>> triples )
    {
        SQLiteDatabase db = getWritableDatabase();
        boolean success;
        db.beginTransaction();

        try
        {
            int deleted = db.delete("exchanged_media", "userId = ? AND siteId = ?",
                    new String[] {String.valueOf(userId), String.valueOf(siteId)});
            Log.d("DB", "DELETEd " + deleted + " rows from exchanged_media");

            // Each triple maps to contentType, fileId and fileSiteId in that order.
            for(Triple<Integer, Long, Integer> triple : triples ) {
                ContentValues exchangedMediaValues = new ContentValues();
                exchangedMediaValues.put("userId", userId);
                exchangedMediaValues.put("siteId", siteId);
                exchangedMediaValues.put("contentType", triple.first);
                exchangedMediaValues.put("fileId", triple.second);
                exchangedMediaValues.put("fileSiteId", triple.third);

                Long message_id = db.insert("exchanged_media", null, exchangedMediaValues);
                Log.d("DB", "INSERTed a row in exchanged_media, new id is " + message_id);
            }

            db.setTransactionSuccessful();
            success = true;
        }
        catch(Exception e )
        {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        // Listeners are notified only after the transaction has ended successfully.
        if(success)
        {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"exchanged_media"}));
        } else {
            Log.e("DB", "error in updateExchangedMedia");
        }
        return success;
    }
    /**
     * Returns a StoredFile instance attached to the given fileId and fileSiteId, or null if for the specified parameters
     * no StoredFile can be found.
     */
    public StoredFile getFileByFileId( long dbFileId, int dbSiteFileId ) {
        StoredFile storedFile = null;

        // Indexes in the constructor call below refer to this projection's order, not to the
        // table's column order.
        Cursor cursor = getReadableDatabase().query("file_store", new String[]{"_id", "transfer_progress", "filename", "fileSize", "storageType", "localComplete", "mimeType"},
                "fileId = ? AND fileSiteId = ?", new String[]{String.valueOf(dbFileId), String.valueOf(dbSiteFileId)}, null, null, null);

        if ( cursor.moveToNext() )
        {
            storedFile = new StoredFile( dbFileId, dbSiteFileId,
                    cursor.getInt(1),   // transfer progress
                    cursor.getInt(3),   // fileSize
                    cursor.getInt(4),   // storage type
                    cursor.isNull(2) ? null : cursor.getString(2), // filename
                    cursor.getInt(5) != 0, // isCached / localComplete
                    cursor.getString( 6 ) // mimetype
            );
            storedFile.setId( cursor.getLong(0) );
        }

        cursor.close();
        return storedFile;
    }

    /**
     * Returns a StoredFile instance attached to the given _id, or null if for the specified _id no StoredFile can be found.
     */
    public StoredFile getFileById( long _id ) {
        StoredFile storedFile = null;
        Long dbFileId;
        Integer dbSiteFileId;

        // fileId and fileSiteId come from the row here instead of from the caller, so the
        // projection is two columns wider than in getFileByFileId.
        Cursor cursor = getReadableDatabase().query("file_store", new String[]{"_id", "transfer_progress", "filename", "fileSize", "fileId", "fileSiteId", "storageType", "localComplete", "mimeType"},
                "_id = ?", new String[]{String.valueOf(_id)}, null, null, null);

        if ( cursor.moveToNext() )
        {
            dbFileId = cursor.getLong(4);
            dbSiteFileId = cursor.getInt(5);

            storedFile = new StoredFile( dbFileId, dbSiteFileId,
                    cursor.getInt(1),   // transfer progress
                    cursor.getInt(3),   // fileSize
                    cursor.getInt(6),   // storage type
                    cursor.isNull(2) ? null : cursor.getString(2), // filename
                    cursor.getInt(7) != 0, // isCached / localComplete
                    cursor.getString( 8 ) // mimetype
            );

            storedFile.setId( cursor.getLong(0) );
        }

        cursor.close();
        return storedFile;
    }
    /**
     * saves the given StoredFile instance into the database, and adds it to the file_information table as well
     *
     * @return whether saving into file_store was successful
     */
    public boolean saveFile( StoredFile storedFile )
    {
        ArrayList<StoredFile> files = new ArrayList<StoredFile>();

        files.add( storedFile );
        Boolean status = false;
        status = saveFileStores( files );
        // Runs even when saveFileStores failed; its result is not part of the returned status.
        saveFileInformation(new FileWithInformation( context, storedFile ) );
        return status;
    }

    private StoredFile toStoredFile(IFile file)
    {
        StoredFile stored = new StoredFile(file.getFileId(), file.getFileSiteId(), file.getTransferProgress(), file.getFileSize(),
                file.getStorageType(), file.getFileName(), file.isLocalComplete(), file.getMimeType());
        stored.setId(file.getStoreId());
        return stored;
    }

    public boolean storeFile(IFile file)
    {
        // saveFile writes the new _id into the StoredFile copy, not into file, so the id is read
        // back from file_store by (fileId, fileSiteId) before file_information is written.
        Boolean status = saveFile(toStoredFile(file));
        file.setStoreId(getFileStoreId(file.getFileId().longValue(), file.getFileSiteId().intValue()));
        saveFileInformation(file);
        // The result reflects only the file_store write; both file_information saves are ignored.
        return status;
    }

    public boolean deleteFileStore(StoredFile storedFile) {
        boolean success = false;
        // Without an _id nothing is deleted, false is returned and no event is posted.
        if (storedFile.getId() != null) {
            int deletedCount = getWritableDatabase().delete("file_store", "_id = ?", new String[]{String.valueOf(storedFile.getId())});

            if (deletedCount == 0) {
                success = false;
            } else {
                // Clearing the id makes a later saveFileStores call look the file up by (remoteId,
                // position) and insert a new row.
                storedFile.setId((Long) null);
                Log.d("DB", "Successfully DELETEd a row from file_store");
                success = true;
            }

            if (success) {
                EventBus.getDefault().post(createTableChangeEvent(new String[]{"file_store"}));
            } else {
                Log.e("DB", "error deleting a row in file_store");
            }
        }

        return success;
    }

    public boolean deleteMessage(long messageId) {
        int deletedCount = getWritableDatabase().delete("message", "_id = ?", new String[]{String.valueOf(messageId)});

        boolean success;
        if (deletedCount == 0) {
            success = false;
        } else {
            Log.d("DB", "Successfully DELETEd a row from message");
            success = true;
        }

        // The change event is posted only when a row was actually removed.
        if (success) {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"message"}));
        } else {
            Log.e("DB", "error deleting a row in message");
        }

        return success;
    }
    /**
     * Inserts or updates every entry in one transaction, all or nothing. An empty list commits
     * nothing and still posts a file_store change event.
     */
    public boolean saveFileStores(ArrayList<StoredFile> fileStores)
    {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = true;
        db.beginTransaction();
        try {
            for (StoredFile fileStore: fileStores ) {
                // insert file info into database (Table file_store)
                Long storeFileId;
                if( fileStore.getId() != null ) {
                    storeFileId = fileStore.getId();
                }
                else
                {
                    // A StoredFile without an _id is matched to an existing row by (remoteId,
                    // position), so saving it again updates that row instead of adding a
                    // duplicate.
                    storeFileId =  getFileStoreId( fileStore.getRemoteId(), fileStore.getPosition() );
                }

                ContentValues insertValues = new ContentValues();
                insertValues.put("fileId", fileStore.getRemoteId());
                insertValues.put("fileSiteId", fileStore.getPosition());
                insertValues.put("transfer_progress", fileStore.getStatus());
                insertValues.put("filename", fileStore.getFileName());
                insertValues.put("fileSize", fileStore.getSize());
                insertValues.put("storageType", fileStore.getStorageType());
                insertValues.put("localComplete", fileStore.isCached() ? 1 : 0 );
                insertValues.put( "mimeType", fileStore.getContentType() );


                if ( storeFileId == null) {
                    Long rval = db.insert("file_store", null, insertValues);
                    // SQLiteDatabase.insert reports failure as -1 instead of throwing; the first
                    // failure stops the loop and nothing in the batch is committed.
                    if (rval == -1) {
                        Log.e("DB", "failed to INSERT a row in file_store, rval = " + rval);
                        success = false;
                        break;
                    } else {
                        Log.d("DB", "successfully INSERTed a row in file_store, got id: " + rval);
                        storeFileId = rval;
                        fileStore.setId( storeFileId );
                    }
                } else {
                    // content has changed
                    int rval = db.update("file_store", insertValues, "_id = ?", new String[]{String.valueOf(storeFileId)});
                    // Exactly one row must change; zero means the _id no longer exists, and that
                    // aborts the loop and rolls back the whole batch.
                    if (rval != 1) {
                        Log.e("DB", "failed to UPDATE a row in file_store, message _id = " + fileStore.getId() + ", affected rows = " + rval);
                        success = false;
                        break;
                    } else {
                        Log.d("DB", "successfully UPDATEd row with _id " + fileStore.getId() + " into file_store");
                    }
                }
            }
            if(success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        // The change event is posted only after endTransaction, so listeners never see uncommitted
        // rows; a failed batch posts nothing.
        if(success)
        {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"file_store"}));
        } else {
            Log.e("DB","error inserting or updating a row in file_store");
        }
        return success;
    }
    /**
     * returns FileWithInformation from the file_information table having the given filePathOnDevice as
     * attribute/value field in the database
     */
    public IFile getFileByDevicePath( String filePathOnDevice ) {
        
        FileWithInformation file = null;
        FileManager fileManager = ServiceLocator.getFileManager();

        // query table file_information in database for the file instance with given filePathOnDevice
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT file_store_id, file_id, file_site_id, owner_id, owner_site_id," +
                        " file_size, file_name, storage_type, mime_type, chunks," +
                        " total_chunks, chunk_size, size, transfer_progress, is_complete" +
                        " FROM file_information" +
                        " WHERE file_path_on_device = ?",
                new String[] { String.valueOf(filePathOnDevice)});

        if ( cursor.moveToNext() )
        {
            Long file_store_id = cursor.getLong(0);
            Long file_id = cursor.getLong(1);
            Integer file_site_id = cursor.getInt(2);
            Long owner_id = cursor.getLong(3);
            Integer owner_site_id = cursor.getInt(4);
            Long file_size = cursor.getLong(5);
            String file_name = cursor.getString(6);
            Integer storage_type = cursor.getInt(7);
            String mime_type = cursor.getString(8);
            Integer chunks = cursor.getInt(9);
            Integer total_chunks = cursor.getInt(10);
            Long chunk_size = cursor.getLong(11);
            Long size = cursor.getLong(12);

            Integer transfer_progress = cursor.getInt(13);
            // Any positive stored value counts as complete.
            Boolean is_complete = cursor.getInt(14) > 0 ? true : false;

            // build the local file name from the stored attributes
            String fileName = fileManager.buildFileName(context, storage_type, file_id, file_site_id, file_name);

            // create FileWithInformation instance with retrieved attributes from db
            file = new FileWithInformation( fileName );
            file.setId( file_store_id );
            file.setFileId( file_id );
            file.setFileSiteId( file_site_id );
            file.setOwnerId( owner_id.longValue() );
            file.setOwnerSiteId( owner_site_id.intValue() );
            file.setFileSize( file_size.longValue() );
            file.setFilename( file_name );
            file.setStorageType( storage_type.intValue() );
            file.setMimeType( mime_type );
            file.setChunks( chunks.intValue() );
            file.setTotalChunks( total_chunks.intValue() );
            file.setChunkSize( chunk_size.longValue() );
            file.setSize( size.longValue() );
            file.setTransferProgress( transfer_progress );
            file.setComplete( is_complete.booleanValue() );
        }

        cursor.close();
        return file;
    }

    /**
     * inserts or updates the given File instance into the file_information table
     * 
     * @param file    the file instance for insert or update operation
     * @return        a Boolean indicating whether the operation was successful or not
     */
    public Boolean saveFileInformation( IFile file )
    {
        Boolean status = true;
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        
        try {

            // get file_information id of entry in table for given file instance
            Long fileInformationId = getFileInformationId( file.getStoreId() );

            ContentValues insertValues = new ContentValues();
            insertValues.put( "file_store_id", file.getStoreId() );
            insertValues.put( "file_id", file.getFileId() );
            insertValues.put( "file_site_id", file.getFileSiteId() );
            insertValues.put( "transfer_progress" , file.getTransferProgress() );
            insertValues.put( "mime_type", file.getMimeType());
            insertValues.put( "file_size", file.getFileSize() );
            insertValues.put( "file_name", file.getFileName() );
            insertValues.put( "storage_type", file.getStorageType() );

            // optional attributes are only saved when set
            if (  file.getOwnerId() > 0 )
            {
                insertValues.put( "owner_id", file.getOwnerId());
                insertValues.put( "owner_site_id", file.getOwnerSiteId());
            }
            if ( file.getChunks() > 0 ) insertValues.put( "chunks", file.getChunks() );
            if ( file.getTotalChunks() > 0 ) insertValues.put( "total_chunks", file.getTotalChunks() );
            if ( file.getChunkSize() > 0 ) insertValues.put( "chunk_size", file.getChunkSize() );
            if ( file.getSize() > 0 ) insertValues.put( "size", file.getSize() );
            if ( file.getFilePathOnDevice() != null ) insertValues.put( "file_path_on_device", file.getFilePathOnDevice() );

            if ( fileInformationId != null) {
                // update existing file entry in table
                int affectedRows = -1;

                // The row is matched on _id using the file_store id, not the fileInformationId
                // looked up above. Columns left out of insertValues keep their stored values on
                // update.
                affectedRows = db.update("file_information", insertValues, "_id = ?", new String[]{String.valueOf(file.getStoreId())});
                if (affectedRows != 1) {
                    Log.e("DB", "failed to UPDATE a row in file_information, message _id = " + file.getStoreId() + ", affected rows = " + affectedRows);
                    status = false;
                } else {
                    Log.d("DB", "successfully UPDATEd row with _id " + file.getStoreId() + " into file_information");
                }
            } else {
                // insert new file entry into table
                Long rval = db.insert("file_information", null, insertValues);
                if ( rval != -1) {
                    Log.d("DB", "successfully INSERTed a row in file_information, got id: " + rval);
                    // The storeId of file is overwritten with the new file_information row id.
                    file.setStoreId( rval );
                }
                else
                {
                    Log.e("DB", "failed to INSERT a row in file_information, rval = " + rval);
                    status = false;
                }
            }

            // The transaction commits only when the single insert or update succeeded; otherwise
            // every write in it is rolled back.
            if(status)
            {
                db.setTransactionSuccessful();
            }
        } catch (Exception e ) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return status;
    }


    /**
     * return the id of the table entry from file_information table referring to the
     * passed file_store_id
     * @return   file_information entry id if any exists, else null
     */
    public Long getFileInformationId( Long file_store_id )
    {
        Long entry_id = null;
        // Returns the first matching _id, or null when none exists or file_store_id is null.
        Cursor cursor = getReadableDatabase().rawQuery("select _id from file_information where file_store_id = ?", new String[] {String.valueOf(file_store_id)});

        if ( cursor.moveToNext() )
        {
            entry_id = cursor.getLong(0);
        }

        cursor.close();
        return entry_id;
    }

    /**
     * (fileId, fileSiteId) is the lookup key for file_store rows; the first match is returned, or
     * null if none.
     */
    public Long getFileStoreId( long fileId, int fileSiteId )
    {
        Long _id = null;
        Cursor cursor = getReadableDatabase().rawQuery("select _id from file_store where fileId = ? and fileSiteId = ?", new String[] {String.valueOf(fileId), String.valueOf(fileSiteId)});

        if ( cursor.moveToNext() )
        {
            _id = cursor.getLong(0);
        }

        cursor.close();
        return _id;
    }
    /**
     * Returns the first row whose filename matches, or null. A null filename searches for the text
     * "null".
     */
    public Pair<Long, Integer> getFileIdByFilename( String filename )
    {
        Pair<Long, Integer> fileId = null;

        Cursor cursor = getReadableDatabase().rawQuery("select fileId, fileSiteId from file_store where filename = ?", new String[] {String.valueOf(filename)});

        if ( cursor.moveToNext() )
        {
            fileId = Pair.of( cursor.getLong(0), cursor.getInt(1) );
        }

        cursor.close();
        return fileId;
    }
    public boolean insertSentSexyRequest(User sentTo) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues insertValues = new ContentValues();
        insertValues.put("userId", sentTo.getUserId());
        insertValues.put("siteId", sentTo.getSiteId());

        boolean success = false;

        // Each call adds a row; hasSentSexyRequest only checks whether at least one exists.
        long newRowId = db.insert("sent_sexy_request", null, insertValues);

        if(newRowId != -1)
        {
            Log.d("DB", "successfully INSERTed a row in sent_sexy_request");
            success = true;
        }

        if(success)
        {
            EventBus.getDefault().post(createTableChangeEvent(new String[]{"sent_sexy_request"}));
        } else {
            Log.e("DB", "error inserting or updating a row in sent_sexy_request");
        }

        return success;
    }

    public boolean hasSentSexyRequest(User user) {
        SQLiteDatabase db = getReadableDatabase();
        // getUserId() and getSiteId() must be non-null or toString throws before the query runs.
        Cursor cursor = db.rawQuery("SELECT r._id FROM sent_sexy_request r WHERE r.userId = ? AND r.siteId = ?", new String[]{user.getUserId().toString(), user.getSiteId().toString()});
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }
    /**
     * Never returns null: when no row matches the user, an empty Profile comes back and isPublic
     * is not set.
     */
    public Profile getProfile(User user) {
        Profile profile = new Profile();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("profile",
                new String[] {"first_name", "last_name", "age", "gender",
                        "gender_comment", "lives_at", "distance", "birth_date", "sexual_orientation", "sexual_orientation_comment",
                        "height", "weight", "hair_color", "hair_color_comment", "stature", "stature_comment", "hair_length", "hair_length_comment",
                        "eye_color", "eye_color_comment", "jewelry", "jewelry_comment", "smoker", "origin", "origin_comment", "children",
                        "children_comment", "religion", "religion_comment", "living_situation", "education", "education_comment", "job",
                        "income", "relationship", "relationship_comment", "interested_in", "interested_in_comment", "looking_for",
                        "looking_for_comment", "description", "user_name"}, "userID = ? AND siteID = ?", new String[]{String.valueOf(user.getUserId()),
                        String.valueOf(user.getSiteId())}, null, null, null);

        if (cursor.moveToNext()) {
            // Column indexes follow the projection above; reordering the projection means
            // renumbering every getter here.
            profile.setFirstName(cursor.isNull(0) ? null : cursor.getString(0));
            profile.setLastName(cursor.isNull(1) ? null : cursor.getString(1));
            profile.setAge(cursor.isNull(2) ? null : cursor.getInt(2));
            profile.setGender(cursor.isNull(3) ? null : cursor.getInt(3));
            profile.setGenderComment(cursor.isNull(4) ? null : cursor.getString(4));
            profile.setLivesAt(cursor.isNull(5) ? null : cursor.getString(5));
            profile.setDistance(cursor.isNull(6) ? null : cursor.getDouble(6));
            // birth_date is stored in seconds and Date expects milliseconds, so 86400 becomes a
            // Date 86,400,000 ms after the epoch.
            profile.setBirthDate(cursor.isNull(7) ? null : new Date(cursor.getLong(7) * 1000));
            profile.setSexualOrientation(cursor.isNull(8) ? null : cursor.getInt(8));
            profile.setSexualOrientationComment(cursor.isNull(9) ? null : cursor.getString(9));
            profile.setHeight(cursor.isNull(10) ? null : cursor.getInt(10));
            profile.setWeight(cursor.isNull(11) ? null : cursor.getInt(11));
            profile.setHairColor(cursor.isNull(12) ? null : cursor.getInt(12));
            profile.setHairColorComment(cursor.isNull(13) ? null : cursor.getString(13));
            profile.setStature(cursor.isNull(14) ? null : cursor.getInt(14));
            profile.setStatureComment(cursor.isNull(15) ? null : cursor.getString(15));
            profile.setHairLength(cursor.isNull(16) ? null : cursor.getInt(16));
            profile.setHairLengthComment(cursor.isNull(17) ? null : cursor.getString(17));
            profile.setEyeColor(cursor.isNull(18) ? null : cursor.getInt(18));
            profile.setEyeColorComment(cursor.isNull(19) ? null : cursor.getString(19));
            profile.setJewelry(cursor.isNull(20) ? null : cursor.getBlob(20));
            profile.setJewelryComment(cursor.isNull(21) ? null : cursor.getString(21));
            profile.setSmoker(cursor.isNull(22) ? null : cursor.getInt(22) != 0);
            profile.setOrigin(cursor.isNull(23) ? null : cursor.getString(23));
            profile.setOriginComment(cursor.isNull(24) ? null : cursor.getString(24));
            profile.setChildren(cursor.isNull(25) ? null : cursor.getInt(25));
            profile.setChildrenComment(cursor.isNull(26) ? null : cursor.getString(26));
            profile.setReligion(cursor.isNull(27) ? null : cursor.getInt(27));
            profile.setReligionComment(cursor.isNull(28) ? null : cursor.getString(28));
            profile.setLivingSituation(cursor.isNull(29) ? null : cursor.getString(29));
            profile.setEducation(cursor.isNull(30) ? null : cursor.getInt(30));
            profile.setEducationComment(cursor.isNull(31) ? null : cursor.getString(31));
            profile.setJob(cursor.isNull(32) ? null : cursor.getString(32));
            profile.setIncome(cursor.isNull(33) ? null : cursor.getDouble(33));
            profile.setRelationship(cursor.isNull(34) ? null : cursor.getInt(34));
            profile.setRelationshipComment(cursor.isNull(35) ? null : cursor.getString(35));
            profile.setInterestedIn(cursor.isNull(36) ? null : cursor.getBlob(36));
            profile.setInterestedInComment(cursor.isNull(37) ? null : cursor.getString(37));
            profile.setLookingFor(cursor.isNull(38) ? null : cursor.getBlob(38));
            profile.setLookingForComment(cursor.isNull(39) ? null : cursor.getString(39));
            profile.setDescription(cursor.isNull(40) ? null : cursor.getString(40));
            profile.setUsername(cursor.isNull(41) ? null : cursor.getString(41));

            ArrayList<Boolean> isPublic = new ArrayList<Boolean>();
            // Reads every row of profile_entry_public with no user filter, one Boolean per row in
            // cursor order.
            Cursor cursorIsPublic = db.query("profile_entry_public", new String[]{"isPublic"}, null, null, null, null, null);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and isPublic stays empty.
            cursorIsPublic.moveToFirst();
            while (!cursorIsPublic.isAfterLast()) {
                isPublic.add(cursorIsPublic.getInt(0) != 0);
                cursorIsPublic.moveToNext();
            }

            cursorIsPublic.close();

            // set isPublic attribute of profile instance if data is available
            if (!isPublic.isEmpty()) {
                profile.setIsPublic(isPublic);
            }
        }

        cursor.close();
        return profile;
    }

}
