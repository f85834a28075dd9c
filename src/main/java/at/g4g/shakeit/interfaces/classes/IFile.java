package at.g4g.shakeit.interfaces.classes;

import java.io.File;

/**
 * Interface for real files with information about them.
 * 
 */
public interface IFile extends IFileBaseInformation {
	/**
	 * gets the file
	 * 
	 * @return
	 */
	File getFile();

	/**
	 * gets the path on the current device
	 * 
	 * @return
	 */
	String getPathOnDevice();

	/**
	 * sets the path on this device
	 * 
	 * @param path
	 */
	void setPathOnDevice(String path);

	/**
	 * gets the transfer progress.
	 * 
	 * @return
	 */
	int getTransferProgress();

	/**
	 * Sets the value that getTransferProgress reports while a file is being transferred.
	 */
	void setTransferProgress(int progress);
}
