/*
 * A chat that is identified either by its local database id or by its type, user id and site id
 * together. The three-argument constructor routes values through the validating setters, so a chat
 * built that way never has a null type, user or site, and its type is 0 or 1. The no-argument
 * constructor leaves all of them null. equals accepts any ChatRecord, and getChatUserId and
 * getChatSiteId expose the user and site under the interface's names.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.interfaces.classes.ChatRecord;

import java.io.Serializable;
import java.util.Arrays;

public class Chat implements ChatRecord, Serializable {

	private static final long serialVersionUID = 2203323907765891854L;

	private int mData;
	/**
	 * Null until a database id is assigned; equals falls back to comparing the other fields while
	 * it is null.
	 */
	private Long _id = null;
    private Integer type;
    private Long userId;
    private Integer siteId;

    public Chat() {
        super();
    }

    public Chat(Integer type, Long userId, Integer siteId) throws ModelException {
        super();
        setType(type);
        setUserId(userId);
        setSiteId(siteId);
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long _id) {
        // The id is unboxed and then reboxed, so a null argument throws NullPointerException
        // rather than clearing the id.
        this._id = _id.longValue();
    }

    @Override
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) throws ModelException {
        // Only 0 and 1 are accepted; for example, 2 throws "Unknown type 2", and the old type is
        // kept.
        if (type == null)
            throw new ModelException("type must not be null");
        else if (type.intValue() != 0 && type.intValue() != 1) {
            throw new ModelException("Unknown type " + type);
        }

        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) throws ModelException {
        if (userId == null)
            throw new ModelException("userId must not be null");

        this.userId = userId;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) throws ModelException {
        if (siteId == null)
            throw new ModelException("siteId must not be null");

        this.siteId = siteId;
    }

    @Override
    public String toString() {
        return "Chat: _id = " + _id + ", type = " + type + ", userId = " + userId + ", siteId = " + siteId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatRecord))
            return false;
        ChatRecord other = ((ChatRecord) o);
        // Two chats are equal if both have ids and the ids match, or else if user id, site id and
        // type all match. The second test calls equals on this chat's user, site and type, so
        // those must be non-null.
        return (getId() != null && other.getId() != null && getId().equals(other.getId()))
                || (getUserId().equals(other.getChatUserId())
                && getSiteId().equals(other.getChatSiteId())
                && getType().equals(other.getType()));
    }

    /**
     * Built from user id, site id and type only: chats with equal ids are one row, which holds
     * the same three.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getUserId(), getSiteId(), getType()});
    }

    @Override
    public Long getChatUserId() {
        return getUserId();
    }

    @Override
    public Integer getChatSiteId() {
        return getSiteId();
    }
}
