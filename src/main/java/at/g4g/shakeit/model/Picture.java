/*
 * Describes one picture: numeric id and position, title, description and tags, album and owner
 * ids, a Long timestamp, rating and shared flag, plus user and site ids, an optional StoredFile,
 * raw bytes, a flagged mark and a Date. There is no constructor, so each object starts with id and
 * position 0, flagged false and every other field null. Each setter stores its argument unchecked.
 * userId, userSiteId and date can be set but have no getter here.
 */
package at.g4g.shakeit.model;

import java.util.Date;

public class Picture {
	
	/**
	 * Most fields have package access, so same-package code can set them without the setters;
	 * position, flagged and date are private.
	 */
	int id;
	private int position;
	String title;
	String description;
	String tags;
	Long albumId, ownerId, timestamp;
	Integer rating;
	Boolean shared;
	
	Long userId;
	Integer userSiteId;
	StoredFile file;
	byte[] data;
	
	private boolean flagged; 
	private Date date;
	
	public byte[] getData() {
		return data;
	}
	
	/**
	 * Keeps the caller's array itself rather than a copy, so later changes to that array show
	 * through getData.
	 */
	public void setData(byte[] data) {
		this.data= data;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id= id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title= title;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description= description;
	}
	
	public String getTags() {
		return tags;
	}
	
	public void setTags(String tags) {
		this.tags= tags;
	}
	
	public Long getAlbumId() {
		return albumId;
	}
	
	public void setAlbumId(Long albumId) {
		this.albumId= albumId;
	}
	
	public Integer getRating() {
		return rating;
	}
	
	public void setRating(Integer rating) {
		this.rating= rating;
	}
	
	public Long getOwnerId() {
		return ownerId;
	}
	
	public void setOwnerId(Long ownerId) {
		this.ownerId= ownerId;
	}

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared= shared;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp= timestamp;
	}

	public StoredFile getFile() {
		return this.file;
	}

	public void setFile(StoredFile file) {
		this.file= file;
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int position) {
		this.position= position;
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged= flagged;
	}
	
	
	
	@Override
	public String toString() {
		
		// Null text fields print as "(null)", while id is a primitive int and always prints, for
		// example "Picture: 3 title = (null), description = ...".
		String title_val = (title==null)? "(null)":title;
		String description_val = (description==null)? "(null)":description;
		String tags_val = (tags==null)? "(null)":tags;
		
		return "Picture: "+id+" title = " + title_val + ", description = " + description_val + ", tags = " + tags_val ;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUserSiteId(Integer userSiteId) {
		this.userSiteId = userSiteId;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	
}
