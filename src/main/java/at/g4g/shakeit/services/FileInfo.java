/*
 * Carries a file's metadata through transfers: database id, owner and remote file ids, name,
 * sizes, chunk counts, mime type and storage type. Each owner and file id is kept twice, once as
 * its own field and once inside an id pair from the ServiceLocator factory, and the setters for
 * those ids update both copies. Unset numeric values start at -1 or 0.
 */
package at.g4g.shakeit.services;

import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;

public class FileInfo implements IFileInformation {

    /**
     * The local database id, kept apart from the remote fileId; it is -1 until setDatabaseId is
     * called.
     */
    private long file_id = -1;
    public Long ownerId = Long.valueOf(-1);
    public Integer ownerSiteId = Integer.valueOf(-1);
    /**
     * Each new FileInfo asks ServiceLocator for its factory, so the locator must be ready before
     * one is built; ownerIds and fileIds start as pairs of -1.
     */
    public IIdPair ownerIds = ServiceLocator.getIdPairFactory().createIdPair(Long.valueOf(-1), Integer.valueOf(-1));
    public String filename = null;
    /**
     * Changed only by direct field access and shown only in toString; no getter returns it.
     */
    public Integer uploadedSize = 0;
    public Long chunkSize = Long.valueOf(0);
    public Integer chunks = 0;
    public Long fileSize = Long.valueOf(0);
    public Boolean complete = false;
    public Long fileId = Long.valueOf(-1);
    public Integer fileSiteId = Integer.valueOf(-1);
    public IIdPair fileIds = ServiceLocator.getIdPairFactory().createIdPair(Long.valueOf(-1), Integer.valueOf(-1));
    public Integer totalChunks = 0;
    public String mimeType = null;
    /**
     * A size kept apart from fileSize; setSize and getSize touch only this field.
     */
    private long size = 0;
    public Integer storageType = 0;
    public String pathOnDevice = null;

    @Override
    public String toString() {
        return "ownerId = " + ownerId
                + ", ownerSiteId = " + ownerSiteId
                + ", filename = " + filename
                + ", uploadedSize = " + uploadedSize
                + ", chunkSize = " + chunkSize
                + ", chunks = " + chunks
                + ", fileSize = " + fileSize
                + ", complete = " + complete;
    }

    @Override
    public void setDatabaseId(Long localFileId) {
        // Unboxes its argument, so passing null throws NullPointerException.
        this.file_id = localFileId;
    }

    @Override
    public void setOwnerId(long userId) {
        // Writing the public ownerId field directly would not reach ownerIds; going through this
        // setter keeps the field and the pair in step.
        ownerId = userId;
        ownerIds.setId(userId);
    }

    @Override
    public void setOwnerSiteId(int hotelId) {
        ownerSiteId = hotelId;
        ownerIds.setSiteId(hotelId);
    }

    @Override
    public void setFileName(String filename) {
        this.filename = filename;
    }

    @Override
    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Override
    public void setChunks(int chunks) {
        this.chunks = chunks;
    }

    @Override
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public void setFileId(Long remoteFileId) {
        fileId = remoteFileId;
        // For example, setFileId(42L) sets fileId to 42 and the pair's id to 42, so getFileId and
        // getFileIds agree.
        fileIds.setId(fileId);
    }

    @Override
    public void setFileSiteId(Integer remoteSiteId) {
        fileSiteId = remoteSiteId;
        fileIds.setSiteId(fileSiteId);
    }

    @Override
    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public Long getDatabaseId() {
        // Boxed from the primitive field, so it is never null; it reads -1 while unset.
        return this.file_id;
    }

    @Override
    public long getOwnerId() {
        // Unboxes the public field, so this throws NullPointerException if ownerId was set to null
        // directly.
        return this.ownerId;
    }

    @Override
    public int getOwnerSiteId() {
        return this.ownerSiteId;
    }

    @Override
    public String getFileName() {
        return this.filename;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public long getChunkSize() {
        return this.chunkSize;
    }

    @Override
    public int getChunks() {
        return this.chunks;
    }

    @Override
    public long getFileSize() {
        return this.fileSize;
    }

    @Override
    public boolean isComplete() {
        return this.complete;
    }

    @Override
    public Long getFileId() {
        return this.fileId;
    }

    @Override
    public Integer getFileSiteId() {
        return this.fileSiteId;
    }

    @Override
    public IIdPair getFileIds() {
        return this.fileIds;
    }

    @Override
    public IIdPair getOwnerPair() {
        return this.ownerIds;
    }

    @Override
    public String getPathOnDevice() {
        return this.pathOnDevice;
    }

    @Override
    public int getTotalChunks() {
        return this.totalChunks;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public int getStorageType() {
        return this.storageType;
    }
}
