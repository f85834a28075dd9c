/*
 * Serializable bag of look-around filter values: a distance, a gender code, an optional age range,
 * a location string, an interests byte array and a hide-friends flag. Plain accessors read and
 * write them with no validation.
 */
package at.g4g.shakeit.model;

import java.io.Serializable;

public class LookAroundSettings implements Serializable {

	private static final long serialVersionUID = -3342765548552358155L;
	int distance;
	int gender;
	/**
	 * Boxed so either age bound can stay null when unset, unlike distance and gender, which
	 * default to 0.
	 */
	Integer minimumAge;
	Integer maximumAge;
	String location;
	/**
	 * Stored and returned by reference, so changes to the caller's array show through this object.
	 */
	byte[] interests;
	boolean hideFriends;

	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public Integer getMinimumAge() {
		return minimumAge;
	}
	public void setMinimumAge(Integer minimumAge) {
		this.minimumAge = minimumAge;
	}
	public Integer getMaximumAge() {
		return maximumAge;
	}
	public void setMaximumAge(Integer maximumAge) {
		this.maximumAge = maximumAge;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public byte[] getInterests() {
		return interests;
	}
	public void setInterests(byte[] interests) {
		this.interests = interests;
	}
	public boolean isHideFriends() {
		return hideFriends;
	}
	public void setHideFriends(boolean hideFriends) {
		this.hideFriends = hideFriends;
	}

	
}
