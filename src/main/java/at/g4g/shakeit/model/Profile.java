/*
 * Serializable bag of profile attributes. It holds names and username, age and birth date, and
 * many coded traits stored as Integer codes or byte arrays, most with a free-text companion
 * comment. It also holds physical, social and financial details and a list of visibility flags.
 * The constructor seeds a fixed set of fields with preset codes, arrays and strings, and every
 * other field starts null. All accessors store and return values unchanged, with no validation and
 * no link between related fields.
 */
package at.g4g.shakeit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Profile implements Serializable {

	private static final long serialVersionUID = -4347016745028053416L;

	/**
	 * Boxed types throughout let an unset attribute stay null, distinct from a real 0 or false.
	 */
	String username;
	/**
	 * age and birthDate are independent, so setting one does not update the other.
	 */
	Integer age;
	Date birthDate;
	
	Integer gender;
	String genderComment;
	String description;
	Double distance;
	String livesAt;
	String firstName;
	String lastName;
	Integer sexualOrientation;
	String sexualOrientationComment;
	/**
	 * height and weight are plain nullable Integers with no range check here.
	 */
	Integer height;
	Integer weight;
	Integer hairColor;
	String hairColorComment;
	Integer stature;
	String statureComment;
	Integer hairLength;
	String hairLengthComment;
	Integer eyeColor;
	String eyeColorComment;
	/**
	 * The byte-array traits (jewelry, lookingFor, interestedIn) are stored and returned by
	 * reference, so callers share the array with this profile.
	 */
	byte[] jewelry;
	String jewelryComment;
	Boolean smoker;
	String origin;
	String originComment;
	Integer children;
	String childrenComment;
	Integer religion;
	String religionComment;
	/**
	 * livingSituation and job are plain strings with no coded Integer counterpart, unlike most
	 * traits.
	 */
	String livingSituation;
	Integer education;
	String educationComment;
	String job;
	/**
	 * income, like distance, is a nullable Double with no range check.
	 */
	Double income;
	Integer relationship;
	String relationshipComment;
	byte[] lookingFor;
	String lookingForComment;
	byte[] interestedIn;
	String interestedInComment;

    /**
     * The constructor leaves this null, unlike the array traits, so readers of getIsPublic must
     * handle null.
     */
    ArrayList<Boolean> isPublic = null;

	public Profile() {
		// Seeds the coded traits with preset values: 9 for gender, and 255 for sexual orientation,
		// stature, hair length, eye color, religion, education and relationship. hairColor,
		// children and the comment fields are not seeded and stay null.
		setGender(9);
		setSexualOrientation(255);
		setStature(255);
		setHairLength(255);
		setEyeColor(255);

		// jewelry gets a one-element array holding (byte) 255, which reads back as -1 as a signed
		// Java byte. lookingFor and interestedIn start empty rather than null.
		setJewelry(new byte[]{(byte) 255});
		setReligion(255);
		setEducation(255);
		setRelationship(255);
		setLookingFor(new byte[0]);
		setInterestedIn(new byte[0]);
		// smoker is set to Boolean false, so getSmoker returns false, not null, on a fresh
		// profile.
		setSmoker(false);

		// origin and username get fixed string defaults, so neither getter returns null on a fresh
		// profile.
		setOrigin("AT");
        setUsername("Unkown");
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public Integer getAge() {
		return age;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
	public Integer getGender() {
		return gender;
	}
	/**
	 * Accepts any Integer, including null, replacing the preset 9.
	 */
	public void setGender(Integer gender) {
		this.gender = gender;
	}
	public String getGenderComment() {
		return genderComment;
	}
	public void setGenderComment(String genderComment) {
		this.genderComment = genderComment;
	}
	public String getLivesAt() {
		return livesAt;
	}
	public void setLivesAt(String livesAt) {
		this.livesAt = livesAt;
	}
	public Double getDistance() {
		return distance;
	}
	public void setDistance(Double distance) {
		this.distance = distance;
	}

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Integer getSexualOrientation() {
		return sexualOrientation;
	}
	public void setSexualOrientation(Integer sexualOrientation) {
		this.sexualOrientation = sexualOrientation;
	}
	public String getSexualOrientationComment() {
		return sexualOrientationComment;
	}
	public void setSexualOrientationComment(String sexualOrientationComment) {
		this.sexualOrientationComment = sexualOrientationComment;
	}
	public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}
	public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	public Integer getHairColor() {
		return hairColor;
	}
	public void setHairColor(Integer hairColor) {
		this.hairColor = hairColor;
	}
	public String getHairColorComment() {
		return hairColorComment;
	}
	public void setHairColorComment(String hairColorComment) {
		this.hairColorComment = hairColorComment;
	}
	public Integer getStature() {
		return stature;
	}
	public void setStature(Integer stature) {
		this.stature = stature;
	}
	public String getStatureComment() {
		return statureComment;
	}
	public void setStatureComment(String statureComment) {
		this.statureComment = statureComment;
	}
	public Integer getHairLength() {
		return hairLength;
	}
	public void setHairLength(Integer hairLength) {
		this.hairLength = hairLength;
	}
	public String getHairLengthComment() {
		return hairLengthComment;
	}
	public void setHairLengthComment(String hairLengthComment) {
		this.hairLengthComment = hairLengthComment;
	}
	public Integer getEyeColor() {
		return eyeColor;
	}
	public void setEyeColor(Integer eyeColor) {
		this.eyeColor = eyeColor;
	}
	public String getEyeColorComment() {
		return eyeColorComment;
	}
	public void setEyeColorComment(String eyeColorComment) {
		this.eyeColorComment = eyeColorComment;
	}
	/**
	 * Returns the stored array itself, which on a fresh profile is the one-element array from the
	 * constructor.
	 */
	public byte[] getJewelry() {
		return jewelry;
	}
	public void setJewelry(byte[] jewelry) {
		this.jewelry = jewelry;
	}
	public String getJewelryComment() {
		return jewelryComment;
	}
	public void setJewelryComment(String jewelryComment) {
		this.jewelryComment = jewelryComment;
	}
	public Boolean getSmoker() {
		return smoker;
	}
	public void setSmoker(Boolean smoker) {
		this.smoker = smoker;
	}
	public String getOrigin() {
		return origin;
	}
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	public String getOriginComment() {
		return originComment;
	}
	public void setOriginComment(String originComment) {
		this.originComment = originComment;
	}
	public Integer getChildren() {
		return children;
	}
	public void setChildren(Integer children) {
		this.children = children;
	}
	public String getChildrenComment() {
		return childrenComment;
	}
	public void setChildrenComment(String childrenComment) {
		this.childrenComment = childrenComment;
	}
	public Integer getReligion() {
		return religion;
	}
	public void setReligion(Integer religion) {
		this.religion = religion;
	}
	public String getReligionComment() {
		return religionComment;
	}
	public void setReligionComment(String religionComment) {
		this.religionComment = religionComment;
	}
	public String getLivingSituation() {
		return livingSituation;
	}
	public void setLivingSituation(String livingSituation) {
		this.livingSituation = livingSituation;
	}
	public Integer getEducation() {
		return education;
	}
	public void setEducation(Integer education) {
		this.education = education;
	}
	public String getEducationComment() {
		return educationComment;
	}
	public void setEducationComment(String educationComment) {
		this.educationComment = educationComment;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public Double getIncome() {
		return income;
	}
	public void setIncome(Double income) {
		this.income = income;
	}
	public Integer getRelationship() {
		return relationship;
	}
	public void setRelationship(Integer relationship) {
		this.relationship = relationship;
	}
	public String getRelationshipComment() {
		return relationshipComment;
	}
	public void setRelationshipComment(String relationshipComment) {
		this.relationshipComment = relationshipComment;
	}
	/**
	 * A fresh profile returns a zero-length array here, not null.
	 */
	public byte[] getInterestedIn() {
		return interestedIn;
	}
	public void setInterestedIn(byte[] interestedIn) {
		this.interestedIn = interestedIn;
	}
	public String getInterestedInComment() {
		return interestedInComment;
	}
	public void setInterestedInComment(String interestedInComment) {
		this.interestedInComment = interestedInComment;
	}
	public byte[] getLookingFor() {
		return lookingFor;
	}
	public void setLookingFor(byte[] lookingFor) {
		this.lookingFor = lookingFor;
	}
	public String getLookingForComment() {
		return lookingForComment;
	}
	public void setLookingForComment(String lookingForComment) {
		this.lookingForComment = lookingForComment;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

    public ArrayList<Boolean> getIsPublic() {
        return isPublic;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through getIsPublic.
     */
    public void setIsPublic(ArrayList<Boolean> isPublic) {
        this.isPublic = isPublic;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Overwrites the constructor's placeholder and accepts null.
     */
    public void setUsername(String username) {
        this.username = username;
    }
}
