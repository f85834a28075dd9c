/*
 * Holds a user profile: ids, username, status, status text, avatar ids and file name, phone
 * number, facebookId, coordinates, online state, contact flag and friendship date. The full
 * constructor passes every argument through its setter, so the same rules hold whether a User is
 * built or edited. username, userId and siteId must not be null, and status must be 0, 1 or 2.
 * Optional strings and avatar ids turn null into "" or 0. The local row id _id stays null until
 * setId.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.interfaces.classes.Auditable;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.classes.Syncable;

import java.io.Serializable;
import java.util.Date;

public class User implements IUser, Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized Users readable across compatible class changes.
	 */
	private static final long serialVersionUID = 8601770103378625463L;

	/**
	 * Null means no local id has been assigned yet; toString prints it as "(null)".
	 */
	private Long _id = null;

	private Long userId;
	private String username;
	private Integer status;
	private Integer siteId;

	private String statusMessage;

	private Long avatarId;
	private Integer avatarSiteId;

	private String phoneNumber;
	private String facebookId;

	private Double latitude, longitude;
	private String avatarFilename;

	private boolean isOnline;
	private Date lastOnline;

	/**
	 * These are instance constants rather than static ones, so setStatus compares against this
	 * object's own copies.
	 */
	public final int STATUS_OFFLINE = 0;
	public final int STATUS_AVAILABLE = 1;
	public final int STATUS_BUSY = 2;

	private boolean isContact;
	private Date friendsSinceDate;
	private boolean shakeSent;

	private Auditable attributes;
	private Syncable attributesHidden;

	/**
	 * Leaves every field at its Java default, with username, userId and siteId null, so the
	 * setters' non-null rules do not hold for an object built this way.
	 */
	public User() {

	}

	public User(String username, Integer status, Long userId, Integer siteId, String statusMessage, Long avatarId, Integer avatarSiteId, String phoneNumber, String facebookId, Double latitude, Double longitude, String avatarFilename, boolean isOnline, Date lastOnline, boolean isContact,
			Date friendsSinceDate) throws ModelException {

		// The setters run in this order, so a null username throws ModelException before status or
		// the ids are checked, and the partly built object is never returned.
		this.setUsername(username);
		this.setStatus(status);
		this.setUserId(userId);
		this.setSiteId(siteId);
		this.setStatusMessage(statusMessage);
		this.setAvatarId(avatarId);
		this.setAvatarSiteId(avatarSiteId);
		this.setPhoneNumber(phoneNumber);
		this.setFacebookId(facebookId);
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setAvatarFilename(avatarFilename);
		this.setOnline(isOnline);
		this.setLastOnline(lastOnline);
		this.setContact(isContact);
		this.setFriendsSinceDate(friendsSinceDate);
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) throws ModelException {
		if (username == null) throw new ModelException("username must not be null!");
		else this.username = username;
	}

	@Override
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) throws ModelException {
		// Null defaults to STATUS_AVAILABLE, so null becomes 1. The value is then unboxed for
		// comparison, and anything like 5 or -1 throws ModelException while the field keeps its
		// previous value.
		if (status == null) status = STATUS_AVAILABLE;

		if (status != STATUS_OFFLINE && status != STATUS_AVAILABLE && status != STATUS_BUSY) {
			throw new ModelException("Unknown status " + status);
		}
		this.status = status;
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) throws ModelException {
		if (userId == null) throw new ModelException("userId must not be null!");
		else this.userId = userId;
	}

	@Override
	public Integer getSiteId() {
		return siteId;
	}

	public void setSiteId(Integer siteId) throws ModelException {
		if (siteId == null) throw new ModelException("siteId must not be null!");
		else this.siteId = siteId;
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = (statusMessage == null) ? "" : statusMessage;
	}

	@Override
	public Long getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(Long avatarId) {
		// A null argument gives 0L: the conditional widens 0 to long and unboxes avatarId only
		// when that branch is chosen.
		this.avatarId = (avatarId == null) ? 0 : avatarId;
	}

	@Override
	public Integer getAvatarSiteId() {
		return avatarSiteId;
	}

	public void setAvatarSiteId(Integer avatarSiteId) {
		this.avatarSiteId = (avatarSiteId == null) ? 0 : avatarSiteId;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public void setPhoneNumber(String phoneNumber) {
		// Like statusMessage and facebookId, phoneNumber is not stored as null through its setter.
		this.phoneNumber = (phoneNumber == null) ? "" : phoneNumber;
	}

	@Override
	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = (facebookId == null) ? "" : facebookId;
	}

	@Override
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	@Override
	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Takes a primitive long, so _id cannot be cleared back to null this way.
	 */
	@Override
	public void setId(long _id) {
		this._id = _id;
	}

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public String toString() {
		String result = null;

		// Each nullable field shown here prints as "(null)", but username, userId and siteId are
		// concatenated directly and print "null" when left unset by the no-argument constructor.
		String _val = (_id != null) ? String.valueOf(_id) : "(null)";
		String an_val = (avatarFilename != null) ? avatarFilename : "(null)";
		String isOnline_val = (isOnline == true) ? "true" : "false";
		String lo_val = (lastOnline != null) ? lastOnline.toString() : "(null)";

		result = "User: " + "_id = " + _val + ", username = " + username + ", userId = " + userId + ", siteId = " + siteId + ", avatarFilename = " + an_val + ", isOnline = " + isOnline_val + ", lastOnline = " + lo_val;

		return result;
	}

	@Override
	public Date getLastOnline() {
		return lastOnline;
	}

	public void setLastOnline(Date lastOnline) {
		this.lastOnline = lastOnline;
	}

	@Override
	public String getAvatarFilename() {
		return avatarFilename;
	}

	@Override
	public void setAvatarFilename(String avatarFilename) {
		this.avatarFilename = avatarFilename;
	}

	@Override
	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	@Override
	public boolean isContact() {
		return isContact;
	}

	public void setContact(boolean isOnline) {
		this.isContact = isOnline;
	}

	public Date getFriendsSinceDate() {
		return friendsSinceDate;
	}

	public void setFriendsSinceDate(Date friendsSince) {
		this.friendsSinceDate = friendsSince;
	}

	/**
	 * Whether a shake request was already sent to this user.
	 */
	public boolean isShakeSent() {
		return shakeSent;
	}

}
