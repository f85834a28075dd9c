/*
 * A java.io.File that also carries the metadata of a stored or transferred file: database id,
 * remote file and owner ids, size, chunk counts, mime type, storage type and transfer progress.
 * Each constructor first fixes the File path and then fills the metadata, either from a file name
 * alone, from a name plus an IFileInformation, or from a StoredFile. The remote file and owner ids
 * are held twice, once as scalars and once in IIdPair objects, and their setters keep both copies
 * in step. getFile returns this object once any constructor has run.
 */
package at.g4g.shakeit.model;

import android.content.Context;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.services.ServiceLocator;

import java.io.File;

public class FileWithInformation extends File implements IFile {
    /**
     * Every field starts from Defaults.ProfileDefaults before a constructor body runs, so
     * constructors only override what they know.
     */
    private Long _id = Defaults.ProfileDefaults.defaultId();
    private Long ownerId = Defaults.ProfileDefaults.defaultOwnerId();
    private Integer ownerSiteId = Defaults.ProfileDefaults.defaultOwnerSiteId();
    private Long fileId = Defaults.ProfileDefaults.defaultFileId();
    private Integer fileSiteId = Defaults.ProfileDefaults.defaultFileSiteId();
    private Integer transferProgress = Defaults.ProfileDefaults.defaultTransferProgress();
    private Long fileSize = Defaults.ProfileDefaults.defaultFileSize();
    private String filename = Defaults.ProfileDefaults.defaultFilename();
    private Integer storageType = Defaults.ProfileDefaults.defaultStorageType();
    private Boolean isComplete = Defaults.ProfileDefaults.defaultComplete();
    private String mimeType = Defaults.ProfileDefaults.defaultMimeType();
    private Integer chunks = Defaults.ProfileDefaults.defaultChunks();
    private Integer totalChunks = Defaults.ProfileDefaults.defaultTotalChunks();
    private Long chunkSize = Defaults.ProfileDefaults.defaultChunkSize();
    private Long size = Defaults.ProfileDefaults.defaultSize();
    private String pathOnDevice = Defaults.ProfileDefaults.defaultPathOnDevice();

    private IIdPair ownerIds = Defaults.ProfileDefaults.defaultOwnerIds();
    private IIdPair fileIds = Defaults.ProfileDefaults.defaultFileIds();

    /**
     * Set to this by every constructor, so getFile returns the object itself unless setFile
     * replaces it.
     */
    private File file = Defaults.ProfileDefaults.defaultFile();

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    @Override
    public Long getFileId() {
        return fileId;
    }

    @Override
    public void setFileId(Long fileId) {
        // Writes into the shared fileIds pair as well, so fileIds must be non-null here.
        this.fileId = fileId;
        this.fileIds.setId(fileId);
    }

    @Override
    public Integer getFileSiteId() {
        return fileSiteId;
    }

    @Override
    public IIdPair getFileIds() {
        return fileIds;
    }

    @Override
    public IIdPair getOwnerPair() {
        return ownerIds;
    }

    @Override
    public void setFileSiteId(Integer fileSiteId) {
        this.fileSiteId = fileSiteId;
        this.fileIds.setSiteId(fileSiteId);
    }

    @Override
    public int getTransferProgress() {
        // The Integer field is unboxed, so a null progress set through updateTransferProgress
        // makes this call throw NullPointerException.
        return transferProgress;
    }

    public void updateTransferProgress(Integer transferProgress) {
        this.transferProgress = transferProgress;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public void setFileSize(long filesize) {
        this.fileSize = filesize;
    }

    /**
     * the filename, always starting with a slash
     */
    public String getFilePath() {
        // For example, "a.jpg" yields "/a.jpg" and "/x/a.jpg" is returned unchanged; a null
        // filename throws NullPointerException.
        return filename.startsWith("/") ? filename : ("/" + filename);
    }


    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public int getStorageType() {
        return storageType;
    }

    @Override
    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    @Override
    public Long getDatabaseId() {
        // The database id and _id are the same value, read and written through getId and setId.
        return getId();
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setMimeType(String mimetype) {
        this.mimeType = mimetype;
    }

    @Override
    public int getChunks() {
        return chunks;
    }

    @Override
    public void setChunks(int cnt) {
        this.chunks = cnt;
    }

    @Override
    public int getTotalChunks() {
        return totalChunks;
    }

    @Override
    public void setTotalChunks(int totalpieces) {
        this.totalChunks = totalpieces;
    }

    @Override
    public long getChunkSize() {
        return chunkSize;
    }

    @Override
    public void setChunkSize(long chunksize) {
        this.chunkSize = chunksize;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setSize(long filesize) {
        this.size = filesize;
    }

    @Override
    public long getOwnerId() {
        return ownerId;
    }

    @Override
    public void setDatabaseId(Long id) {
        this.setId(id);
    }

    @Override
    public void setOwnerId(long ownerid) {
        // Updates both the scalar owner id and the ownerIds pair, so getOwnerPair reflects the
        // change.
        this.ownerId = ownerid;
        this.ownerIds.setId(Long.valueOf(ownerid));
    }

    @Override
    public int getOwnerSiteId() {
        return ownerSiteId;
    }

    @Override
    public String getFileName() {
        // Returns the name with a leading slash added, so a name set without a slash comes back
        // with one.
        return getFilePath();
    }

    @Override
    public void setOwnerSiteId(int ownerSiteId) {
        this.ownerSiteId = ownerSiteId;
        this.ownerIds.setSiteId(Integer.valueOf(ownerSiteId));
    }

    @Override
    public void setFileName(String filename) {
        this.setFilename(filename);
    }

    @Override
    public String getPathOnDevice() {
        return pathOnDevice;
    }

    @Override
    public void setPathOnDevice(String pathOnDevice) {
        this.pathOnDevice = pathOnDevice;
    }

    @Override
    public void setTransferProgress(int progress) {
        this.transferProgress = progress;
    }


    public FileWithInformation(String filename) {
        // The File path uses the raw name, while the stored filename is sanitized, so getPath and
        // getFileName can differ.
        super(filename);
        setFile(this);
        FileManager fm = ServiceLocator.getFileManager();
        // The mime type is initialized to whatever the file manager's getFileExtension returns for
        // the name.
        setMimeType(fm.getFileExtension(filename));
        setFilename(fm.sanitizeFileName(filename));
    }

    public FileWithInformation(String filename, IFileInformation info) {
        // Runs the name-only constructor first, so the sanitized name and the extension-based mime
        // type apply when info is null.
        this(filename);
        if (info != null) {
            setId(info.getDatabaseId());
            setFileId(info.getFileId()); // fileIds
            setFileSiteId(info.getFileSiteId());
            setChunks(info.getChunks()); // chunks
            setChunkSize(info.getChunkSize()); // chunksize
            setFileSize(info.getFileSize()); // filesize
            if (info.getMimeType() != null)
                setMimeType(info.getMimeType());
            setOwnerId(info.getOwnerId()); // ownerIds
            setOwnerSiteId(info.getOwnerSiteId());
            setTotalChunks(info.getTotalChunks()); // total chunks
            setComplete(info.isComplete()); // isComplete
            setStorageType(info.getStorageType()); // storageType
            // Replaces the sanitized name with info's file name; the path on the device and the
            // transfer progress are not copied from info.
            setFilename(info.getFileName()); // filepath
            setSize(info.getSize()); // size
        }
    }

    public FileWithInformation(Context context, StoredFile file) {
        // The file manager builds the File path from the storage type, remote id, position and
        // name; the position is also used as the file site id below.
        super(ServiceLocator.getFileManager().buildFileName(context,
                Integer.valueOf(file.getStorageType()),
                file.getRemoteId(),
                file.getPosition(),
                file.getFileName()));

        setFile(this);
        setId(file.getId());

        // The stored file's status is kept as the transfer progress.
        setTransferProgress(file.getStatus());

        setFileId(file.getRemoteId());
        setFileSiteId(file.getPosition());

        if (file.getContentType() != null) {
            setMimeType(file.getContentType());
        }

        setFileSize(file.getSize());
        // Unlike the name-only constructor, this name is not sanitized and the mime type is not
        // derived from the extension.
        setFilename(file.getFileName());
        setStorageType(file.getStorageType());
    }

    public FileWithInformation(File file, IFileInformation info) {
        // Uses the absolute path, so a relative File becomes an absolute one here.
        this(file.getAbsolutePath(), info);
    }

}
