package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;

/**
 * Interface for information about a file.
 * 
 */
public interface IFileBaseInformation extends Serializable {

	/**
	 * file database id of this file
	 */
	Long getDatabaseId();

	/**
	 * Sets the local database id read by getDatabaseId.
	 */
	void setDatabaseId(Long id);

	/**
	 * file id of this file on the fileserver.
	 */
	Long getFileId();

	/**
	 * Sets the file id on the fileserver; together with the file site id it makes up getFileIds.
	 */
	void setFileId(Long id);

	/**
	 * site id of the file on the fileserver.
	 * 
	 * @return
	 */
	Integer getFileSiteId();

	/**
	 * returns the idpair
	 * 
	 * @return the id pair
	 */
	IIdPair getFileIds();

	/**
	 * Sets the fileserver site id, the second half of the pair from getFileIds.
	 */
	void setFileSiteId(Integer id);

	/**
	 * gets the filesize in bytes
	 * 
	 * @return
	 */
	long getFileSize();

	/**
	 * Sets the filesize in bytes.
	 */
	void setFileSize(long filesize);

	/**
	 * gets the number of bytes in a chunk
	 * 
	 * @return
	 */
	long getChunkSize();

	/**
	 * sets the number of bytes in a chunk
	 * 
	 * @param chunksize
	 */
	void setChunkSize(long chunksize);

	/**
	 * is this download completed?
	 * 
	 * @return
	 */
	boolean isComplete();

	/**
	 * Marks the download as completed or not.
	 */
	void setComplete(boolean complete);

	/**
	 * gets the mimetype of this file
	 * 
	 * @return
	 */
	String getMimeType();

	void setMimeType(String mimetype);

	/**
	 * get number of chunks of this file
	 * 
	 * @return
	 */
	int getChunks();

	/**
	 * Sets the number of chunks, which is separate from the total set by setTotalChunks.
	 */
	void setChunks(int chunks);

	/**
	 * gets total number of chunks
	 * 
	 * @return
	 */
	int getTotalChunks();

	void setTotalChunks(int chunks);

	/**
	 * Sets the storage type read back by getStorageType.
	 */
	void setStorageType(int storageType);

	/**
	 * in what storage is this file actually located?
	 * 
	 * @return
	 */
	int getStorageType();

	/**
	 * overall size of this file
	 * 
	 * @return
	 */
	long getSize();

	void setSize(long size);

	/**
	 * who is the file really from
	 * 
	 * @return
	 */
	long getOwnerId();

	/**
	 * Sets the id of the user the file is really from.
	 */
	void setOwnerId(long userId);

	/**
	 * site id of the owner
	 * 
	 * @return
	 */
	int getOwnerSiteId();

	/**
	 * Sets the site id of the owner, read by getOwnerSiteId.
	 */
	void setOwnerSiteId(int userId);

	/**
	 * actual filename
	 * 
	 * @return
	 */
	String getFileName();

	/**
	 * Sets the filename returned by getFileName.
	 */
	void setFileName(String filename);

	/**
	 * Owner id and owner site id as one pair.
	 */
	IIdPair getOwnerPair();

	/**
	 * Where the file is stored on this device; null when it is not.
	 */
	String getPathOnDevice();
}
