/*
 * Holds one user entry: user and site ids, name, avatar ids, status text, facebookId, coordinates
 * and rank. The constructor feeds each value through its setter in order, so a null userId or
 * siteId throws ModelException before any later field is set. Null text fields become "" and null
 * avatar ids become 0, while coordinates and rank keep null. toString shows only the two ids.
 */
package at.g4g.shakeit.model;

public class LookAroundResult {
	private Long userId;
	private Integer siteId;

	private String name;

	private Long avatarId;
	private Integer avatarSiteId;

	private String statusMessage;
	private String facebookId;

	private Double latitude, longitude;

	private Integer rank;

	/**
	 * These constants are instance fields, not static, so each object carries its own copy and
	 * they can only be read through an instance.
	 */
	public final int STATUS_OFFLINE = 0;
	public final int STATUS_AVAILABLE = 1;
	public final int STATUS_BUSY = 2;

	public LookAroundResult(Long userId, Integer siteId, String name, Long avatarId, Integer avatarSiteId, String statusMessage, String facebookId, Double latitude, Double longitude, Integer rank) throws ModelException {
		this.setUserId(userId);
		this.setSiteId(siteId);
		this.setName(name);
		this.setAvatarId(avatarId);
		this.setAvatarSiteId(avatarSiteId);
		this.setStatusMessage(statusMessage);
		this.setFacebookId(facebookId);
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setRank(rank);
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) throws ModelException {
		if (userId == null) throw new ModelException("userId must not be null!");
		else this.userId = userId;
	}

	public Integer getSiteId() {
		return siteId;
	}

	public void setSiteId(Integer siteId) throws ModelException {
		if (siteId == null) throw new ModelException("siteId must not be null!");
		else this.siteId = siteId;
	}

	/**
	 * Null becomes the empty string, so name is not null once the constructor has run; status
	 * message and facebookId follow the same rule.
	 */
	public void setName(String name) {
		this.name = (name == null) ? "" : name;
	}

	public void setAvatarId(Long avatarId) {
		// The conditional widens 0 to long and unboxes avatarId only when that branch is chosen,
		// so a null argument stores 0L; avatarSiteId likewise stores 0.
		this.avatarId = (avatarId == null) ? 0 : avatarId;
	}

	public void setAvatarSiteId(Integer avatarSiteId) {
		this.avatarSiteId = (avatarSiteId == null) ? 0 : avatarSiteId;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = (statusMessage == null) ? "" : statusMessage;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = (facebookId == null) ? "" : facebookId;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	@Override
	public String toString() {

		return "LookAroundResult: userId = " + userId + ", siteId = " + siteId;

	}

}
