package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface for classes which represent Messages in the System.
 * 
 */
public interface IMessage extends Serializable {

	/**
	 * Returns the local id of this message
	 * 
	 * @return
	 */
	Long getId();

	/**
	 * Returns the Created date
	 * 
	 * @return
	 */
	Date getCreated();

	/**
	 * returns the message type id
	 * 
	 * @return
	 */
	int getMessageType();

	/**
	 * returns the user id
	 * 
	 * @return
	 */
	Long getUserId();

	/**
	 * returns the site id of the user
	 * 
	 * @return
	 */
	Integer getUserSiteId();

	/**
	 * returns the Id of the parent message
	 * 
	 * @return
	 */
	Long getParentId();

	/**
	 * returns the site id of the parent message
	 * 
	 * @return
	 */
	Integer getParentSiteId();

	/**
	 * Serialized data of this message.
	 * 
	 * @return
	 */
	byte[] getData();

	/**
	 * Remote id of the file information (for file based messages)
	 * 
	 * @return
	 */
	Long getFileId();

	/**
	 * remote siteid of the file information (for file based messages)
	 * 
	 * @return
	 */
	Integer getFileSiteId();

	/**
	 * Sets the local id of this message
	 * 
	 * @param _id
	 */
	void setId(Long _id);

	/**
	 * the position of this message
	 * 
	 * @return
	 */
	int getPosition();
}
