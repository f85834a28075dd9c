package at.g4g.shakeit.interfaces.classes;

import at.g4g.shakeit.model.ModelException;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface for classes which represent Users in the System.
 * 
 */
public interface IUser extends Serializable {

	/**
	 * Id of this user (private id)
	 * 
	 * @return
	 */
	Long getId();

	/**
	 * Takes a primitive long while getId returns a Long, so this setter can never set the id back
	 * to null.
	 */
	void setId(long id);

	/**
	 * website id (for which website is this entry)
	 * 
	 * @return
	 */
	Integer getSiteId();

	/**
	 * Online status of the user (offline, available, busy)
	 * 
	 * @return
	 */
	Integer getStatus();

	/**
	 * username of the user
	 * 
	 * @return
	 */
	String getUsername();

	/**
	 * Sets the username of the user.
	 */
	void setUsername(String name) throws ModelException;

	/**
	 * Status Message of this user.
	 * 
	 * @return
	 */
	String getStatusMessage();

	/**
	 * Server id of the user, together with getSiteId
	 * 
	 * @return
	 */

	Long getUserId();

	/**
	 * Phone number of this user.
	 */
	String getPhoneNumber();

	void setPhoneNumber(String phoneNumber);

	/**
	 * - latitude of the last call
	 * 
	 * @return
	 */

	Double getLatitude();

	/**
	 * - longitude of the last call
	 * 
	 * @return
	 */
	Double getLongitude();

	/**
	 * when the user was last online
	 * 
	 * @return
	 */
	Date getLastOnline();

	/**
	 * is the user online?
	 * 
	 * @return
	 */
	boolean isOnline();

	/**
	 * is the user a contact?
	 * 
	 * @return
	 */
	boolean isContact();

	/**
	 * gets the id of the avatar photo
	 * 
	 * @return the id of the file
	 */

	Long getAvatarId();

	/**
	 * gets the siteid of the avatar photo
	 * 
	 * @return the site id of the avatar photo
	 */

	Integer getAvatarSiteId();

	/**
	 * Filename of the avatar photo named by getAvatarId and getAvatarSiteId.
	 */
	String getAvatarFilename();

	void setAvatarFilename(String avatarFilename);

	/**
	 * Facebook id of this user.
	 */
	String getFacebookId();

	/**
	 * Sets the status message read by getStatusMessage.
	 */
	void setStatusMessage(String statusMessage);
}
