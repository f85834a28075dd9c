/*
 * Holds one check-in: a user id and a site id, the time it happened, and optional coordinates and
 * distance. None of the setters check their input, so every value can be changed freely after
 * construction, and timestamp may be null as well.
 */
package at.g4g.shakeit.model;

import java.util.Date;

/**
 * Check-in record. The constructor stores every argument as given. latitude, longitude and distance
 * may be null.
 */
public class Checkin {
	private long userId;
	private int siteId;
	private Date timestamp;
	/**
	 * The boxed Double and Long types let latitude, longitude and distance be absent, unlike
	 * userId and siteId, which are primitives and default to 0.
	 */
	private Double latitude;
	private Double longitude;
	private Long distance;
	
	public Checkin(long userId, int siteId, Date timestamp, Double latitude, Double longitude, Long distance) {
		this.setUserId(userId);
		this.setSiteId(siteId);
		this.setTimestamp(timestamp);
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setDistance(distance);
	}
	
	
	
	public long getUserId() {
		return this.userId;
	}
	
	public void setUserId(long userId) {
		this.userId= userId;
	}

	
	
	public int getSiteId() {
		return this.siteId;
	}
	
	public void setSiteId(int siteId) {
		this.siteId= siteId;
	}
	
	
	
	public Date getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp= timestamp;
	}
	
	
	
	public Double getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude= latitude;
	}
	
	
	
	public Double getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude= longitude;
	}
	
	
	
	public Long getDistance() {
		return this.distance;
	}
	
	public void setDistance(Long distance) {
		this.distance= distance;
	}
	
	
	

}
