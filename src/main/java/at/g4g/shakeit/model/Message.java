/*
 * Holds one chat message: its own id pair, sender and recipient id pairs, a recipient type, a
 * content type with raw bytes, a timestamp, a forced-receipt flag and a seen-by list. Every field
 * starts from a value in Defaults.ContentDefaults. The checked setters throw ModelException for a
 * value that compares == to the matching default, so those defaults act as "not set" markers. The
 * constructors chain into one another, each adding fields through these setters, and toString
 * renders the message for logging.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.services.ServerClient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

public class Message implements IMessage, Serializable {
	private Long _id = Defaults.ContentDefaults.nullLong();
    private IIdPair messageIds = Defaults.ContentDefaults.defaultIdPair();

	/**
	 * Sender and recipient ids live in pair objects, and the setters write into the held pair with
	 * setId and setSiteId instead of replacing it.
	 */
	private IIdPair senderIds = Defaults.ContentDefaults.fallbackIdPair();
    private IIdPair recipientIds = Defaults.ContentDefaults.placeholderIdPair();

    private int recipientType = Defaults.ContentDefaults.defaultProtocolCode();
	private int contentType = Defaults.ContentDefaults.noProtocolCode();
	private byte[] content = Defaults.ContentDefaults.emptyBytes();
	private Date timestamp = Defaults.ContentDefaults.defaultDate();
	private boolean forcedReceipt = Defaults.ContentDefaults.isDisabled();
    private List<IInteractionTimestamp> seenUsers = Defaults.ContentDefaults.emptyInteractions();

    public Message() {
	}

	/**
	 * Leaves the recipient fields at their defaults. The boxed contentType and forcedReceipt are
	 * unboxed on the way into the int and boolean setters, so a null there throws
	 * NullPointerException. The first setter that rejects a value stops construction.
	 */
	public Message(Long messageId, Integer messageSiteId,
			Long senderId, Integer senderSiteId,
			Integer contentType,
			byte[] content, Date timestamp,
			Boolean forcedReceipt) throws ModelException {
		setMessageId(messageId);
        setMessageSiteId(messageSiteId);
        setSenderId(senderId);
		setSenderSiteId(senderSiteId);
		setContentType(contentType);
		setContent(content);
		setTimestamp(timestamp);
		setForcedReceipt(forcedReceipt);
	}

	/**
	 * Root of the id-pair chain: it copies sender and recipient ids out of the given pairs, leaves
	 * the message ids at their default and stamps the current time. Content is checked before
	 * contentType, so bad content fails first.
	 */
	public Message(IIdPair senderIds, IIdPair recipientIds, int recipientType, byte[] content, int contentType, boolean forcedReceipt) throws ModelException {
		this();
		setSenderId(senderIds.getId());
		setSenderSiteId(senderIds.getSiteId());
        setRecipientId(recipientIds.getId());
        setRecipientSiteId(recipientIds.getSiteId());
        setRecipientType(recipientType);
        setContent(content);
		setContentType(contentType);
		setTimestamp(new Date());
		setForcedReceipt(forcedReceipt);
	}

	/**
	 * Adds message ids on top of the sender/recipient constructor, and the message id setters do
	 * no checks.
	 */
	public Message(IIdPair messageIds, IIdPair senderIds, IIdPair recipientIds, int recipientType, byte[] content, int contentType, boolean forcedReceipt) throws ModelException {
		this(senderIds, recipientIds, recipientType, content, contentType, forcedReceipt);
        setMessageId(messageIds.getId());
        setMessageSiteId(messageIds.getSiteId());
    }

    /**
     * Overwrites the current-time stamp set further down the chain, and setTimestamp still checks
     * the given date.
     */
    public Message(IIdPair messageIds, IIdPair senderIds, IIdPair recipientIds, int recipientType, byte[] content, int contentType, Date timestamp, boolean forcedReceipt) throws ModelException {
        this(messageIds, senderIds, recipientIds, recipientType, content, contentType, forcedReceipt);
        setTimestamp(timestamp);
    }

    public Message(IIdPair messageIds, IIdPair senderIds, IIdPair recipientIds, int recipientType, byte[] content, int contentType, Date timestamp, boolean forcedReceipt, List<IInteractionTimestamp> seenUsers) throws ModelException {
        this(messageIds, senderIds, recipientIds, recipientType, content, contentType, timestamp, forcedReceipt);
        setSeenUsers(seenUsers);
    }

    /**
     * Runs the boxed constructor first, then fills the recipient fields it skips. recipientType is
     * unboxed here, so a null throws NullPointerException.
     */
    public Message(Long messageId, Integer messageSiteId, Long senderId, Integer senderSiteId, Integer recipientType, Long recipientId, Integer recipientSiteId, Integer contentType, byte[] content, Date timestamp, Boolean forcedReceipt) throws ModelException {
        this(messageId, messageSiteId, senderId, senderSiteId, contentType, content, timestamp, forcedReceipt);

        setRecipientId(recipientId);
        setRecipientSiteId(recipientSiteId);
        setRecipientType(recipientType);
    }

    @Override
    public Long getSenderId() {
		return senderIds.getId();
	}

	public void setSenderId(Long senderId) throws ModelException {
        // Refuses only a senderId that is == to the fallback pair's id. Any other value is written
        // into the existing senderIds pair.
        if (senderId == Defaults.ContentDefaults.fallbackIdPair().getId()) {
            throw new ModelException("senderId must not be null!");
        }
        this.senderIds.setId(senderId);
	}

	@Override
	public Integer getSenderSiteId() {
		return senderIds.getSiteId();
	}

	public void setSenderSiteId(Integer senderSiteId) throws ModelException {
        if (senderSiteId == Defaults.ContentDefaults.fallbackIdPair().getSiteId()) {
            throw new ModelException("senderSiteId must not be null!");
        }
        this.senderIds.setSiteId(senderSiteId);
	}

	@Override
	public int getContentType() {
		return this.contentType;
	}

	public void setContentType(int contentType) throws ModelException {
        // The check has two stages: the default code is refused first, then anything outside 0 to
        // 6, 8 and 99. For example, 7 (if not the default code) fails with "Unknown contentType
        // 7".
        if (contentType == Defaults.ContentDefaults.noProtocolCode()) {
            throw new ModelException("contentType must not be null!");
        } else if (!(contentType == 0 || contentType == 1 || contentType == 3 || contentType == 2 || contentType == 4 || contentType == 5 || contentType == 99 || contentType == 6 || contentType == 8)) {
            throw new ModelException("Unknown contentType " + contentType);
        }
		this.contentType = contentType;
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) throws ModelException {
        // The test compares references, so only the exact array returned by emptyBytes() is
        // refused. The array is kept uncopied, and getContent returns that same array.
        if (content == Defaults.ContentDefaults.emptyBytes()) {
            throw new ModelException("content must not be null!");
        }
        this.content = content;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) throws ModelException {
        // Like setContent, this compares the Date by reference to the default, and the stored Date
        // is the caller's object.
        if (timestamp == Defaults.ContentDefaults.defaultDate()) {
            throw new ModelException("timestamp must not be null!");
        }
        this.timestamp = timestamp;
	}

	public boolean isForcedReceipt() {
		return forcedReceipt;
	}

	public void setForcedReceipt(boolean forcedReceipt) {
		this.forcedReceipt = forcedReceipt;
	}

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public void setId(Long _id) {
		// longValue() unboxes the argument, so a null _id throws NullPointerException instead of
		// clearing the field.
		this._id = _id.longValue();
	}
	
	@Override
	public Long getMessageId() {
		return this.messageIds.getId();
	}

	public void setMessageId(Long messageId) {
        this.messageIds.setId(messageId);
	}

    @Override
    public Integer getMessageSiteId() {
        return messageIds.getSiteId();
    }

    public void setMessageSiteId(Integer messageSiteId) {
        this.messageIds.setSiteId(messageSiteId);
    }

	@Override
	public String toString() {
		// Only the sender ids and the content type are logged. The message and recipient ids are
		// left out.
		String log = "Message: senderId = " + senderIds.getId() + ", senderSiteId = " + senderIds.getSiteId() + ", contentType = " + contentType + ", message = ";
		
		// content type 0 is decoded as UTF-8 text, everything else is dumped as hex
		if (contentType == 0) {
			try {
				log += new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If the UTF-8 charset name is not accepted, this falls back to the hex dump, so
				// the exception does not leave toString.
				log += "(UnsupportedEncodingException! hexdump: " + ServerClient.hexDump(content) + ")";
			}
		} else {
			log += "(hexdump: " + ServerClient.hexDump(content) + ")";
		}
		
		return log;
	}

    public void setSeenUsers(List<IInteractionTimestamp> seenUsers) {
        // Stores the given list reference itself, replacing the default seen-users list.
        this.seenUsers = seenUsers;
    }

    @Override
    public Long getRecipientId() {
        return recipientIds.getId();
    }

    public void setRecipientId(Long recipientId) {
        // The recipient setters write into recipientIds unchecked, so a recipient can keep its
        // placeholder pair values.
        this.recipientIds.setId(recipientId);
    }

    @Override
    public Integer getRecipientSiteId() {
        return recipientIds.getSiteId();
    }

    public void setRecipientSiteId(Integer recipientSiteId) {
        this.recipientIds.setSiteId(recipientSiteId);
    }

    @Override
    public int getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(int recipientType) {
        this.recipientType = recipientType;
    }
}
