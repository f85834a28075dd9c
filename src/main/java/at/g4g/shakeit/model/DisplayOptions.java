/*
 * Collects display settings: an optional title, group id and priority, two color strings and seven
 * on/off flags. Nothing sets defaults on creation, so every reference field is null and every flag
 * false until a setter runs. Only the two color setters rewrite their input.
 */
package at.g4g.shakeit.model;

public class DisplayOptions {
	
	/**
	 * The fields have package access, so code in the same package can assign them directly and
	 * bypass the color defaults.
	 */
	String title;
	Long groupId;
	Integer priority;
	String backgroundColor, textColor;
	
	boolean showAvatars;
	boolean vibrate;
	boolean sound;
	boolean notify;
	boolean hidden;
	boolean pinned;
	boolean archived;
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title= title;
	}
	
	public Long getGroupId() {
		return groupId;
	}
	
	public void setGroupId(Long groupId) {
		this.groupId= groupId;
	}
	
	public Integer getPriority() {
		return priority;
	}
	
	public void setPriority(Integer priority) {
		this.priority= priority;
	}
	
	public String getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * A null color is stored as "#000000", so after this call getBackgroundColor does not return
	 * null; before any call it still does.
	 */
	public void setBackgroundColor(String color) {
		this.backgroundColor= (color==null? "#000000":color);
	}
	
	public String getTextColor() {
		return textColor;
	}
	
	/**
	 * Follows the same pattern as the background color, with null becoming "#70C070".
	 */
	public void setTextColor(String color) {
		this.textColor= (color==null? "#70C070":color);
	}
	
	public boolean isShowAvatars() {
		return showAvatars;
	}
	
	public void setShowAvatars(boolean showAvatars) {
		this.showAvatars= showAvatars;
	}
	
	public boolean isVibrate() {
		return vibrate;
	}
	
	public void setVibrate(boolean vibrate) {
		this.vibrate= vibrate;
	}
	
	public boolean isSound() {
		return sound;
	}
	
	public void setSound(boolean sound) {
		this.sound= sound;
	}
	
	public boolean isNotify() {
		return notify;
	}
	
	public void setNotify(boolean notify) {
		this.notify= notify;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden= hidden;
	}
	
	public boolean isPinned() {
		return pinned;
	}
	
	public void setPinned(boolean pinned) {
		this.pinned= pinned;
	}
	
	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived=  archived ;
	}

	
}
