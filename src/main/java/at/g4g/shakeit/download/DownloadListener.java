package at.g4g.shakeit.download;

import at.g4g.shakeit.interfaces.classes.IFile;

/**
 * Progress of a file download, called on the main thread.
 */
public interface DownloadListener extends BaseCallback {

	void onDownloadStarted(IFile file);

	void onDownloadProgressChanged(IFile file);

	void onDownloadFinished(IFile file);

	void onDownloadError(IFile file, String reason);
}
