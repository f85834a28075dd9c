package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;

/**
 * Interface for Attachments to Messages
 * 
 */
public interface IAttachment extends Serializable {

	/**
	 * gets the message of this attachment.
	 * 
	 * @return
	 */
	IMessage getMessage();

	/**
	 * returns the fileInfo for this attachment.
	 * 
	 * @return
	 */
	IFileInformation getFileInformation();

	/**
	 * gets the file object
	 * 
	 * @return
	 */
	IFile getFile();

	/**
	 * sets the file object
	 * 
	 * @param file
	 */
	void setFile(IFile file);
}
