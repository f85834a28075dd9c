package at.g4g.shakeit.interfaces.classes;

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
	 * Website user id
	 * 
	 * @return
	 */
	Integer getSiteUserId();

	/**
	 * username of the user
	 * 
	 * @return
	 */
	String getUsername();

	/**
	 * Sets the username of the user.
	 */
	void setUsername(String name);

	/**
	 * Status Message of this user.
	 * 
	 * @return
	 */
	String getStatusMessage();

	/**
	 * - for distance tracking
	 * 
	 * @return
	 */

	Long getDistance();

	/**
	 * Name to show for this user, kept separately from getUsername.
	 */
	String getDisplayName();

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
	 * creation date of the user
	 * 
	 * @return
	 */
	Date getCreated();

	/**
	 * do we accept local discovery messages?
	 * 
	 * @return
	 */
	boolean isLocalDiscoveryEnabled();

	/**
	 * do we receive birthday notifications from this user?
	 * 
	 * @return
	 */
	boolean isBirthdayNotificationEnabled();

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

	/**
	 * Email address of this user.
	 */
	String getEmail();

	/**
	 * Sets the status message read by getStatusMessage.
	 */
	void setStatusMessage(String statusMessage);
}
