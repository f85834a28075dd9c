package at.g4g.shakeit.model;

import java.util.Date;

/**
 * Check-in record. The constructor stores every argument as given. latitude, longitude and userId
 * may be null.
 */
public class Checkin {
	private long id;
	private int type;
	private Date date;
	private Double latitude;
	private Double longitude;
	private Long userId;
	
	public Checkin(long id, int type, Date date, Double latitude, Double longitude, Long userId) {
		this.setId(id);
		this.setType(type);
		this.setDate(date);
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setUserId(userId);
	}
	
	
	
	public long getId() {
		return this.id;
	}
	
	public void setId(long id) {
		this.id= id;
	}

	
	
	public int getType() {
		return this.type;
	}
	
	public void setType(int type) {
		this.type= type;
	}
	
	
	
	public Date getDate() {
		return this.date;
	}
	
	public void setDate(Date date) {
		this.date= date;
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
	
	
	
	public Long getUserId() {
		return this.userId;
	}
	
	public void setUserId(Long userId) {
		this.userId= userId;
	}
	
	
	

}
