/*
 * Downloads files from the server in numbered parts and keeps their database records and on-disk
 * files in step. downloadFile and queueDownload hand the work to DownloadUploadService together
 * with a main-thread Handler that turns result messages into DownloadListener calls. uploadFile,
 * downloadPair and the send methods run the work directly: resolveFile picks the IFile record and
 * path to use, then downloadFileRecord fetches the missing parts through downloadParts and stores
 * the result. Progress goes back through a Messenger as Messages whose arg1 code (-1 error, 1
 * started, 2 progress, 3 finished) and Bundle keys must match what createProgressHandler reads.
 * Transfer progress is saved after every part, so a later call resumes where the last one stopped.
 */
package at.g4g.shakeit.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.download.DownloadListener;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.IAttachment;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.services.FileDao;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.interfaces.services.FileTransferService;
import at.g4g.shakeit.interfaces.services.MessageStore;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.model.FileWithInformation;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.DownloadUploadService;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.services.ServiceLocator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadUtil implements FileTransferService {

	@Override
	public void downloadFile(Context context, Long fileId, Integer fileSiteId, IFileInformation fileInformation, DownloadListener downloadListener) {
		// The two ids are wrapped in an IdPair before the download is queued.
		queueDownload(context, new IdPair(fileId, fileSiteId), fileInformation, downloadListener);
	}

	public void queueDownload(Context appContext, IIdPair id, IFileInformation info, DownloadListener listener) {
		DownloadUploadService.startDownload(appContext, id, info, createProgressHandler(listener));
	}

	/**
	 * Returns null when no listener is given. Otherwise the Handler is bound to the main looper,
	 * so listener callbacks run on the UI thread whichever thread sends the messages; arg1 is read
	 * as the result code, and codes other than -1, 1, 2 and 3 are ignored.
	 */
	private static Handler createProgressHandler(final DownloadListener listener) {
		Handler downloadProgressHandler = null;

		if (listener != null) {
			downloadProgressHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message message) {
					Integer resultCode = message.arg1;
					Bundle bundle = message.getData();

					switch (resultCode)	{
						case -1:
							if (bundle != null)	{
								// Error messages carry both the reason string and the file, under
								// the keys notifyDownloadError writes.
								String reason = bundle.getString("at.g4g.shakeit.listener.extra.DOWNLOAD_ERROR_REASON", null);
								IFile downloadedFile = (IFile) bundle.getSerializable("at.g4g.shakeit.listener.extra.DOWNLOADED_FILE");
								listener.onDownloadError(downloadedFile, reason);
							}
							break;

						case 1:
							if (bundle != null) {
								IFile downloadedFile = (IFile) bundle.getSerializable("at.g4g.shakeit.listener.extra.DOWNLOADED_FILE");
								listener.onDownloadStarted(downloadedFile);
							}
							break;

						case 2:
							if (bundle != null) {
								// Progress messages use their own key, DOWNLOAD_PROGRESS_FILE,
								// unlike the other three codes.
								IFile progressFile = (IFile) bundle.getSerializable("at.g4g.shakeit.listener.extra.DOWNLOAD_PROGRESS_FILE");
								listener.onDownloadProgressChanged(progressFile);
							}
							break;

						case 3:
							if (bundle != null) {
								IFile downloadedFile = (IFile) bundle.getSerializable("at.g4g.shakeit.listener.extra.DOWNLOADED_FILE");
								listener.onDownloadFinished(downloadedFile);
							}
							break;
					}
				}
			};
		}

		return downloadProgressHandler;
	}

	/**
	 * Passes no caller information, so resolveFile has only server information to work with; if
	 * the server gives none and a record already exists, resolveFile throws IOException.
	 */
	public IFile downloadPair(Context context, IIdPair idPair, Messenger messenger) throws IOException {
		return uploadFile(context, idPair, null, messenger);
	}

	/**
	 * Resolves the record for the id pair, then fetches and stores its parts; a resolving failure
	 * throws IOException before any part is requested.
	 */
	@Override
	public IFile uploadFile(Context context, IIdPair idPair, IFileInformation info, Messenger uiListener) throws IOException {
		IFile file = resolveFile(context, idPair, info);
		return downloadFileRecord(context, file, uiListener);
	}

	/**
	 * The record is stored again after downloadParts returns, even when a part failed, so the
	 * saved progress reflects how far the transfer got.
	 */
	public IFile downloadFileRecord(Context context, IFile file, Messenger uiListener) throws IOException {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
		IFile downloadedFile = downloadParts(context, file, uiListener);
		db.storeFile(downloadedFile);
		return downloadedFile;
	}

	/**
	 * Gathers server information and any existing record for the id pair; a failing server call or
	 * a NotInDatabaseException leaves that value null instead of aborting. The returned record
	 * takes its database id from the existing record when one was found, otherwise from the store
	 * id the database reports for the pair.
	 */
	public IFile resolveFile(Context context, IIdPair idPair, IFileInformation info) throws IOException {
        FileDao fileDao = ServiceLocator.getFileDao();
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        FileManager fileManager = ServiceLocator.getFileManager();
        UserApi userService = ServiceLocator.getUserService();

		IFileInformation serverInformation = null;
		try {
			serverInformation = userService.getFileInformation(context, idPair);
		} catch (Exception e) {
			e.printStackTrace();
		}

		IFile file = null;
		try {
			file = fileDao.getFileByVersion(context, idPair.getId(), idPair.getSiteId());
		} catch (NotInDatabaseException e) {
			e.printStackTrace();
		}

        IFile newFile = null;
		if (file != null) {
			// A nonzero storage type from the caller overrides the server's. Without server
			// information the caller's information is used.
			if (serverInformation == null && info == null) {
				throw new IOException("No file information for fileId: " + idPair.getId() + " and fileSiteId: " + idPair.getSiteId());
			}
			// mergeInformation changes and returns the object it is given, so when server
			// information exists the caller's information contributes only its storage type.
			IFileInformation newInfo = mergeInformation(serverInformation != null ? serverInformation : info, info);
			// The existing record's file name is carried into the merged information before the
			// path is derived from it.
			newInfo.setFileName(file.getFileName());
			File fsFile = new File(fileManager.getFileUrl(context, newInfo));
			// A zero-length file left on disk is deleted and replaced by a new record, so the
			// download starts over instead of resuming on an empty file.
			if (fsFile.exists() && fsFile.length() == 0) {
                fsFile.delete();
                newFile = requireRecord(createFileRecord(context, idPair, newInfo), idPair);
                newFile.setDatabaseId(file.getDatabaseId());
            } else if (fsFile.exists()) {
				// A non-empty file is kept and paired with the merged information instead of
				// creating a new one.
				newFile = new FileWithInformation(file.getFile(), newInfo);
                newFile.setDatabaseId(file.getDatabaseId());
			} else {
				newFile = requireRecord(createFileRecord(context, idPair, newInfo), idPair);
                newFile.setDatabaseId(file.getDatabaseId());
			}
		} else {
			// No record exists yet, so only server information is used here, even when the caller
			// passed its own.
			newFile = requireRecord(createFileRecord(context, idPair, serverInformation), idPair);
            newFile.setDatabaseId(db.getFileStoreId(idPair.getId(), idPair.getSiteId()));
		}

		return newFile;
	}

	/**
	 * Turns a null record, as createFileRecord returns when the file manager gives no file, into
	 * an IOException naming both ids.
	 */
	private static IFile requireRecord(IFile file, IIdPair idPair) throws IOException {
		if (file == null) {
			throw new IOException("Can't load file for fileId: " + idPair.getId() + " and fileSiteId: " + idPair.getSiteId());
		}
		return file;
	}

	/**
	 * Returns null when the file manager's loadFile gives none; otherwise fills the record from
	 * the information, stamps both ids from the pair and stores it.
	 */
	public IFile createFileRecord(Context context, IIdPair idPair, IFileInformation info) throws IOException {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        FileManager fileManager = ServiceLocator.getFileManager();

		IFile newFile = fileManager.loadFile(context, info);
		if (newFile != null) {
			newFile = fileManager.updateFile(context, newFile, info);
			newFile.setFileId(idPair.getId());
			newFile.setFileSiteId(idPair.getSiteId());
			db.storeFile(newFile);
		}
		return newFile;
	}

	/**
	 * The server object itself is modified and returned. Example: server type 0 and local type 1
	 * give 1; a local type of 0 leaves the server's type.
	 */
	private static IFileInformation mergeInformation(IFileInformation serverInfo, IFileInformation localInfo) {
		IFileInformation information = serverInfo;
		// a storage type set on the local information wins over the server's
		if (localInfo != null && localInfo.getStorageType() != 0)
			information.setStorageType(localInfo.getStorageType());
		return information;
	}

	private static IFile downloadParts(Context context, IFile file, Messenger notificationMessenger) throws IOException {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        FileManager fileManager = ServiceLocator.getFileManager();

		Boolean hasError = false;
		int partNo = fileManager.getFileSize(file);
        // Bytes before the resume part are counted as full chunks: chunk size 100 and part 6 give
        // 500.
        long downloadedSize = file.getChunkSize() * (partNo - 1);
		int percentDownloaded = file.getTransferProgress();

		BufferedOutputStream bos = null;

        // Appends when progress was saved, so earlier parts stay; otherwise the file is truncated
        // and filled from part 1.
        if(percentDownloaded > 0){
            bos = new BufferedOutputStream(new FileOutputStream(file.getFile(), true));
        } else {
            bos = new BufferedOutputStream(new FileOutputStream(file.getFile()));
        }

		// A progress message carrying the saved progress goes out before the started message.
		notifyProgress(notificationMessenger, file);
		notifyDownloadStarted(notificationMessenger, file);

		// Stops after the last chunk, on the first failed part, or once progress reaches 100.
		while (partNo <= file.getChunks() && !hasError && percentDownloaded < 100) {
			try {
				byte[] part = ServerClient.from(context).fetchFilePart(file.getFileId(), file.getFileSiteId(), partNo);
				// A null part counts as a failure just like an exception: the loop ends and an
				// error message is sent, while bytes already written stay in the file.
				if (part == null) {
					hasError = true;
					Log.e("Error", "Can't download part " + partNo + " from fileId: " + file.getFileId() + " and fileSiteId: " + file.getFileSiteId());
					notifyDownloadError(notificationMessenger, file, "Can't download part " + partNo + " from fileId: " + file.getFileId() + " and fileSiteId: " + file.getFileSiteId());
				} else {
					bos.write(part);
                    downloadedSize += part.length;
					// Percent of the total size, rounded down: 300 of 1000 bytes gives 30.
					percentDownloaded = (int) ((downloadedSize * 100) / file.getSize());
					file.setTransferProgress(percentDownloaded);
					// Saving after every part is what lets a later call resume from this point.
					db.storeFile(file);
					notifyProgress(notificationMessenger, file);
				}
			} catch (Exception e) {
				hasError = true;
				Log.e("Error", "Can't download part " + partNo + " from fileId: " + file.getFileId() + " and fileSiteId: " + file.getFileSiteId());
				notifyDownloadError(notificationMessenger, file, "Can't download part " + partNo + " from fileId: " + file.getFileId() + " and fileSiteId: " + file.getFileSiteId());
			}
			partNo++;
		}

		bos.close();
		// Only an error-free run forces progress to 100 and marks the record complete; after a
		// failure the record keeps its partial progress.
		if (!hasError) {
			file.setTransferProgress(100);
			file.setComplete(true);
            db.storeFile(file);
			notifyDownloadFinished(notificationMessenger, file);
		}
		return file;
	}

	/**
	 * Each notify method sends one Message whose arg1 code and Bundle keys createProgressHandler
	 * reads; a null Messenger sends nothing, and a RemoteException is printed rather than thrown,
	 * so the download carries on.
	 */
	private static void notifyDownloadFinished(Messenger notificationMessenger, IFile downloadedFile) {
		if (notificationMessenger != null)	{
			Message msg = new Message();
			msg.arg1 = 3;

			Bundle bundle = new Bundle();
			bundle.putSerializable("at.g4g.shakeit.listener.extra.DOWNLOADED_FILE", downloadedFile);
			msg.setData(bundle);

			try	{
				notificationMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void notifyProgress(Messenger notificationMessenger, IFile downloadProgressFile) {
		if (notificationMessenger != null) {
			Message msg = new Message();
			msg.arg1 = 2;

			Bundle bundle = new Bundle();
			bundle.putSerializable("at.g4g.shakeit.listener.extra.DOWNLOAD_PROGRESS_FILE", downloadProgressFile);
			msg.setData(bundle);

			try {
				notificationMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Code -1 carries the reason string alongside the file.
	 */
	static void notifyDownloadError(Messenger notificationMessenger, IFile downloadedFile, String reason) {
		if (notificationMessenger != null) {
			Message msg = new Message();
			msg.arg1 = -1;

			Bundle bundle = new Bundle();
			bundle.putString("at.g4g.shakeit.listener.extra.DOWNLOAD_ERROR_REASON", reason);
			bundle.putSerializable("at.g4g.shakeit.listener.extra.DOWNLOADED_FILE", downloadedFile);
			msg.setData(bundle);

			try	{
				notificationMessenger.send(msg);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}

	private static void notifyDownloadStarted(Messenger notificationMessenger, IFile downloadedFile) {
		if (notificationMessenger != null) {
			Message msg = new Message();
			msg.arg1 = 1;

			Bundle bundle = new Bundle();
			bundle.putSerializable("at.g4g.shakeit.listener.extra.DOWNLOADED_FILE", downloadedFile);
			msg.setData(bundle);

			try {
				notificationMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first pass resolves and stores every attachment's record before any bytes move, so all
	 * attachments are in the database even if a later download throws. The second pass downloads
	 * each in turn, saves the attachment again with the downloaded record, and exports images
	 * through the message store.
	 */
	@Override
	public void sendAttachments(Context context, ArrayList<IAttachment> attachments, Messenger messenger) throws IOException {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        MessageStore messageStore = ServiceLocator.getMessageStore();

		for (IAttachment attachment : attachments) {
			attachment.setFile(resolveFile(context, attachment.getFile().getFileIds(), attachment.getFileInformation()));
			db.storeFile(attachment.getFile());
			db.saveAttachment(attachment);
		}

		Log.d("DownloadUtil", "Image Data in DB");

		for (IAttachment attachment : attachments) {
			attachment.setFile(downloadFileRecord(context, attachment.getFile(), messenger));
			db.saveAttachment(attachment);

			// Only the MIME type's main part is compared: "image/jpeg" splits into "image" and
			// "jpeg", so every image type is exported.
			String[] splitFileType = attachment.getFile().getMimeType().split("/");
			if (splitFileType[0].equals("image") && attachment.getFile() != null) {
				messageStore.exportTo(context, attachment.getFile().getFile());
			}
		}
	}

	/**
	 * Downloads the avatar by its id pair and stores the local absolute path on the user before
	 * saving it.
	 */
	@Override
	public void sendUser(Context context, User user, Messenger messenger) throws IOException {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        IIdPair idPair = new IdPair(user.getAvatarId(), user.getAvatarSiteId());
        IFile file = downloadPair(context, idPair, messenger);
		String path = file.getFile().getAbsolutePath();
		user.setAvatarFilename(path);
		db.saveUser(user);
	}
}
