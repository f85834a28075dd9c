/*
 * Describes a file: a local id, an optional remote id and position, a file name, a storage type, a
 * size, a status code, a cached flag and a content type. The constructor fills every field except
 * id, which stays null until setId, and none of the setters check their input. getFullPath builds
 * a path from the name and the directory that Utils.getStorageDirectory returns for the storage
 * type.
 */
package at.g4g.shakeit.model;

import android.content.Context;

import at.g4g.shakeit.util.Utils;

public class StoredFile {

	private Long id;
	private Long remoteId;
	private Integer position;
	private String fileName;
	private int storageType;
    private long size;
    /**
     * Starts at 0, but the constructor always overwrites it with its status argument.
     */
    private int status = 0;
    private boolean cached;
    private String contentType;

    public StoredFile(Long remoteId, Integer position, int status, long size, int storageType,  String fileName, boolean cached, String contentType) {
    	this.setRemoteId(remoteId);
        this.setPosition(position);
        this.setStatus(status);
        this.setSize(size);
        this.setFileName(fileName);
        this.setStorageType(storageType);
        this.setCached(cached);
        this.setContentType(contentType);
    }

	public Long getId() {
		return this.id;
	}

	public void setId(Long _id) {
		this.id = _id;
	}

	public Long getRemoteId() {
		return this.remoteId;
	}

	public void setRemoteId(Long remoteId) {
		this.remoteId= remoteId;
	}

	public Integer getPosition() {
		return this.position;
	}

	public void setPosition(Integer position) {
		this.position= position;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size= size;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status= status;
	}

	public String getFileName() {
		return this.fileName;
	}
	
	/**
	 * A null fileName gives null without calling Utils. Otherwise the directory string and
	 * fileName are joined as they are, with no separator added here, so "dir/" plus "a.jpg" gives
	 * "dir/a.jpg".
	 */
	public String getFullPath(Context context) {
		return (this.fileName == null) ? null : Utils.getStorageDirectory(context, this.storageType) + this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName= fileName;
	}

	public int getStorageType() {
		return storageType;
	}

	public void setStorageType(int storageType) {
		this.storageType= storageType;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached= cached;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType= contentType;
	}

}
