/*
 * Links a stored file to a message id together with a numeric type. On the way in, setType checks
 * that the type is one of 0 to 4 and setFile checks that the file is present. The public
 * constructor runs these same setters, so a bad type or a null file throws ModelException before
 * the object is returned. The database id starts null and is filled in later through setId.
 */
package at.g4g.shakeit.model;

public class Attachment {
	private Long id = null;

	private long messageId;
	private int type;
	private StoredFile file;

	/**
	 * Leaves messageId and type at 0 and file null, bypassing the setter checks; the unused
	 * warning is suppressed because nothing here calls it.
	 */
	@SuppressWarnings("unused")
	private Attachment() {}

	public Attachment(long messageId, int type, StoredFile file) throws ModelException {
		setMessageId(messageId);
		setType(type);
		setFile(file);
	}

	public Long getId() {
		return id;
	}

	/**
	 * Takes a primitive long, so once set the id cannot be put back to null through this method.
	 */
	public void setId(long _id) {
		this.id = _id;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) throws ModelException {
		// known attachment types are 0 to 4
		if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4) {
			this.type = type;
		} else {
			throw new ModelException("Unknown type: " + type);
		}
	}

	public void setFile(StoredFile file) throws ModelException {
		if (file != null) {
			this.file = file;
		} else {
			throw new ModelException("file must not be null!");
		}
	}

	@Override
	public String toString() {
		// A null id prints as "(null)"; the file part calls file.toString() directly.
		String _val = (this.id != null) ? String.valueOf(this.id) : "(null)";
		return "Attachment: _id = " + _val + ", type = " + getType() + ", message_id = " + getMessageId() + ", file = " + this.file.toString();
	}

	public StoredFile getFile() {
		return this.file;
	}
}
