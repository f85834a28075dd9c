/*
 * Transfers between the device and the remote side. downloadFile returns nothing and reports
 * through a DownloadListener. Uploads, attachment sends and user sends report progress to a status
 * Messenger and declare IOException, and only uploadFile returns the resulting IFile.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;
import android.os.Messenger;

import at.g4g.shakeit.download.DownloadListener;
import at.g4g.shakeit.interfaces.classes.IAttachment;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.model.User;

import java.io.IOException;
import java.util.ArrayList;

public interface FileTransferService {
	/**
	 * The id and its type travel here as two separate values, whereas uploadFile takes them as one
	 * IIdPair.
	 */
	public void downloadFile(Context context, Long id, Integer idType, IFileInformation fileInformation, DownloadListener listener);

	public IFile uploadFile(Context context, IIdPair idToUpload, IFileInformation fileInformation, Messenger statusMessenger) throws IOException;

	public void sendAttachments(Context context, ArrayList<IAttachment> fileIds, Messenger statusMessenger) throws IOException;

	public void sendUser(Context context, User user, Messenger statusMessenger) throws IOException;
}
