/*
 * Bundles fifteen int tallies, from shakes and matches to notes and shares, each with a plain
 * getter and setter. Nothing is derived or checked: a counter is 0 until set, the setters accept
 * negative values, and no method here increments anything, so callers compute the numbers
 * themselves and store them.
 */
package at.g4g.shakeit.model;

public class Counters {
	/**
	 * The fields have package access, so other classes in at.g4g.shakeit.model can read and write
	 * them directly without going through the getters and setters.
	 */
	int shakeCount;
	int matchCount;
	int likeCount;
	int viewCount;
	int messageCount;
	int visitCount;
	int photoCount;
	int blockCount;
	int reportCount;
	int friendCount;
	int contactCount;
	int favoriteCount;
	int commentCount;
	int noteCount;
	int sharedCount;
	
	
	public int getShakeCount() {
		return shakeCount;
	}
	public void setShakeCount(int shakeCount) {
		this.shakeCount= shakeCount;
	}
	public int getMatchCount() {
		return matchCount;
	}
	public void setMatchCount(int matchCount) {
		this.matchCount= matchCount;
	}
	public int getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(int likeCount) {
		this.likeCount= likeCount;
	}
	public int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int viewCount) {
		this.viewCount= viewCount;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount= messageCount;
	}
	public int getVisitCount() {
		return visitCount;
	}
	public void setVisitCount(int visitCount) {
		this.visitCount= visitCount;
	}
	public int getPhotoCount() {
		return photoCount;
	}
	public void setPhotoCount(int photoCount) {
		this.photoCount= photoCount;
	}
	public int getBlockCount() {
		return blockCount;
	}
	public void setBlockCount(int blockCount) {
		this.blockCount= blockCount;
	}
	public int getReportCount() {
		return reportCount;
	}
	public void setReportCount(int reportCount) {
		this.reportCount= reportCount;
	}
	public int getContactCount() {
		return contactCount;
	}
	public void setContactCount(int contactCount) {
		this.contactCount= contactCount;
	}
	public int getFriendCount() {
		return friendCount;
	}
	public void setFriendCount(int friendCount) {
		this.friendCount= friendCount;
	}
	
	
	/**
	 * The favorite, comment, note and shared counters follow the same pattern: each defaults to 0
	 * and is stored exactly as given.
	 */
	public int getFavoriteCount() {
		return favoriteCount;
	}
	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	public int getNoteCount() {
		return noteCount;
	}
	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}
	public int getSharedCount() {
		return sharedCount;
	}
	public void setSharedCount(int sharedCount) {
		this.sharedCount = sharedCount;
	}
	
	
	
}
