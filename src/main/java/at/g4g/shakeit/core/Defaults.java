package at.g4g.shakeit.core;

import android.Manifest;

import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;
import at.g4g.shakeit.model.IdPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The values that fields and results start with before anything is known. The "no" values mark a
 * missing value: noInt() and noLong() are both -1 so they compare equal, noString() is null. Each
 * id pair is a new mutable pair with no ids.
 */
public final class Defaults {

	private Defaults() {
	}

	public static int noInt() {
		return -1;
	}

	public static long noLong() {
		return -1L;
	}

	public static String noString() {
		return null;
	}

	private static IIdPair emptyPair() {
		return new IdPair(null, null);
	}

	/** Start values of a message: nothing set, and a content type no message can have. */
	public static final class ContentDefaults {
		public static Long nullLong() {
			return null;
		}

		public static IIdPair defaultIdPair() {
			return emptyPair();
		}

		public static IIdPair fallbackIdPair() {
			return emptyPair();
		}

		public static IIdPair placeholderIdPair() {
			return emptyPair();
		}

		public static int defaultProtocolCode() {
			return 0;
		}

		public static int noProtocolCode() {
			return -1;
		}

		public static byte[] emptyBytes() {
			return null;
		}

		public static Date defaultDate() {
			return null;
		}

		public static boolean isDisabled() {
			return false;
		}

		public static List<IInteractionTimestamp> emptyInteractions() {
			return new ArrayList<IInteractionTimestamp>();
		}
	}

	/** The id pair of a user that is not known. */
	public static final class IdPairDefaults {
		public static IIdPair currentIdPair() {
			return emptyPair();
		}
	}

	/** The permissions asked for together. */
	public static final class PermissionGroups {
		public static final String CONTACTS = Manifest.permission.READ_CONTACTS;

		public static final ArrayList<String> contactPermissions = new ArrayList<String>(Arrays.asList(
				Manifest.permission.READ_CONTACTS));

		public static final ArrayList<String> storagePermissions = new ArrayList<String>(Arrays.asList(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	/** Start values of an interaction timestamp. */
	public static final class PresenceDefaults {
		public static IIdPair defaultIdPair() {
			return emptyPair();
		}

		public static Date defaultDate() {
			return null;
		}
	}

	/** Start values of a file with its transfer information: no ids, nothing transferred. */
	public static final class ProfileDefaults {
		public static Long defaultId() {
			return null;
		}

		public static Long defaultOwnerId() {
			return 0L;
		}

		public static Integer defaultOwnerSiteId() {
			return 0;
		}

		public static Long defaultFileId() {
			return null;
		}

		public static Integer defaultFileSiteId() {
			return null;
		}

		public static Integer defaultTransferProgress() {
			return 0;
		}

		public static Long defaultFileSize() {
			return 0L;
		}

		public static String defaultFilename() {
			return "";
		}

		public static Integer defaultStorageType() {
			return 0;
		}

		public static Boolean defaultComplete() {
			return false;
		}

		public static String defaultMimeType() {
			return null;
		}

		public static Integer defaultChunks() {
			return 0;
		}

		public static Integer defaultTotalChunks() {
			return 0;
		}

		public static Long defaultChunkSize() {
			return 0L;
		}

		public static Long defaultSize() {
			return 0L;
		}

		public static String defaultPathOnDevice() {
			return null;
		}

		public static IIdPair defaultOwnerIds() {
			return new IdPair(defaultOwnerId(), defaultOwnerSiteId());
		}

		public static IIdPair defaultFileIds() {
			return new IdPair(defaultFileId(), defaultFileSiteId());
		}

		public static File defaultFile() {
			return null;
		}
	}
}
