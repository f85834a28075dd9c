/*
 * Holds a gender code, optional minimum and maximum ages, a location string and an interests byte
 * array. All values are stored unchecked, and nothing keeps minimumAge at or below maximumAge.
 */
package at.g4g.shakeit.model;

import java.io.Serializable;

public class ShakeSettings implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized objects be read back after compatible changes to
	 * the class; changing this value makes older serialized forms fail to load.
	 */
	private static final long serialVersionUID = -2580519152309043108L;

	int gender;

	Integer minimumAge, maximumAge;
	String location;

	/**
	 * setInterests keeps the caller's array reference, not a copy.
	 */
	byte[] interests;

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

}
