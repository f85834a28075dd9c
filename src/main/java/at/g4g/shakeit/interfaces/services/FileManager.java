/*
 * File handling keyed on IFileInformation, covering URL building, creating and loading IFile
 * objects from a path, an IIdPair or file information, and deriving names and extensions. Copy,
 * merge and update operations all return an IFile. Two calls return nothing and report
 * asynchronously instead: fetchFile through a BitmapCallback and downloadFromUrl through an
 * Android Messenger.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;
import android.os.Messenger;

import at.g4g.shakeit.download.BitmapCallback;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;

import java.io.IOException;

/**
 * Interface for handling file load, store and access operations
 */
public interface FileManager {
	/**
	 * Returns the URL to access the actual file
	 */
	public String getFileUrl(Context context, IFileInformation fileInformation);

	public IFile createFile(Context context, IFileInformation fileInformation);

	/**
	 * The path-, id- and information-based loaders declare IOException, while createFile,
	 * copyFile, updateFile and mergeFiles do not.
	 */
	public IFile loadFileByPath(Context context, String filePath) throws IOException;

	public IFile loadFile(Context context, IFileInformation fileInformation) throws IOException;

	public IFile createFileFromPath(Context context, String filePath) throws IOException;

	public IFile createFileFromId(Context context, IIdPair idWithType, String extension, Integer version) throws IOException;

	public String getFileExtension(String fileName);

	public IFile updateFile(Context context, IFile existingFile, IFileInformation fileInformation);

	public boolean isFileValid(IFile fileToCheck);

	public IFile copyFile(Context context, IFile fileToCopy);

	/**
	 * The two files come in a fixed order, newer first and older second, and both have the same
	 * type, so swapping them compiles without error.
	 */
	public IFile mergeFiles(Context context, IFile fileNewer, IFile fileOlder);

	public String sanitizeFileName(String fileName);

	public String buildFileName(Context context, Integer requestType, Long userId, Integer version, String fileExtension);

	public IFileInformation createFileInformation();

	public void fetchFile(Context context, String urlPrefix, BitmapCallback callback);

	public void downloadFromUrl(Context context, String fileInfoKey, Messenger messenger);

	public int getFileSize(IFile file);
}
