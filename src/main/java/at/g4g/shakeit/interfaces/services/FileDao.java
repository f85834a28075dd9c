/*
 * Read-only lookups on the file table: by row index, by target id plus version, and from an
 * IIdPair back to a file id. Each declares NotInDatabaseException for a missing row.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IIdPair;

/**
 * Interface encapsulating database access for the file table
 */
public interface FileDao {
	public IFile getFile(Context context, long rowIndex) throws NotInDatabaseException;

	public IFile getFileByVersion(Context context, long targetId, int version) throws NotInDatabaseException;

	public long getFileId(Context context, IIdPair idInformation) throws NotInDatabaseException;
}
