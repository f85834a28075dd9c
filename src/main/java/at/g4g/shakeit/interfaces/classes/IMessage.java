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
	 * Returns the date the message was sent
	 * 
	 * @return
	 */
	Date getTimestamp();

	/**
	 * returns the content type id
	 * 
	 * @return
	 */
	int getContentType();

	/**
	 * returns the user id of the sender
	 * 
	 * @return
	 */
	Long getSenderId();

	/**
	 * returns the site id of the sender
	 * 
	 * @return
	 */
	Integer getSenderSiteId();

	/**
	 * returns the remote id of the message
	 * 
	 * @return
	 */
	Long getMessageId();

	/**
	 * returns the remote site id of the message
	 * 
	 * @return
	 */
	Integer getMessageSiteId();

	/**
	 * Serialized data of this message.
	 * 
	 * @return
	 */
	byte[] getContent();

	/**
	 * id of the recipient (a user or a group, see getRecipientType)
	 * 
	 * @return
	 */
	Long getRecipientId();

	/**
	 * site id of the recipient
	 * 
	 * @return
	 */
	Integer getRecipientSiteId();

	/**
	 * Sets the local id of this message
	 * 
	 * @param _id
	 */
	void setId(Long _id);

	/**
	 * the type of the recipient
	 * 
	 * @return
	 */
	int getRecipientType();
}
