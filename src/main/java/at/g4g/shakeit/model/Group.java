/*
 * A group with its remote id pair, name, description, owner id pair and optional avatar. The
 * public constructor passes every value through the setters, so a constructed group always has a
 * non-null name and description. The local _id stays null until setId is called.
 */
package at.g4g.shakeit.model;

import java.io.Serializable;

public class Group implements Serializable {

    private static final long serialVersionUID = -5615853970419781783L;
    private Long _id = null;
    private long groupId;
    private int groupSiteId;
    private String name;
    private String description;
    private long ownerId;
    private int ownerSiteId;
    private Long avatarId;
    private Integer avatarSiteId;
    private String avatarFilename;

    @SuppressWarnings("unused")
    private Group() {
        super();
    }

    public Group(long groupId, int groupSiteId, String name, String description,
                 long ownerId, int ownerSiteId, Long avatarId,
                 Integer avatarSiteId, String avatarFilename) throws ModelException {
        // A null name throws ModelException from setName before the later fields are assigned.
        super();
        this.setGroupId(groupId);
        this.setGroupSiteId(groupSiteId);
        this.setName(name);
        this.setDescription(description);
        this.setOwnerId(ownerId);
        this.setOwnerSiteId(ownerSiteId);
        this.setAvatarId(avatarId);
        this.setAvatarSiteId(avatarSiteId);
        this.setAvatarFilename(avatarFilename);
    }

    public Long getId() {
        return _id;
    }

    /**
     * Takes a primitive, so once the id is set it cannot be reset to null through this method.
     */
    public void setId(long id) {
        this._id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws ModelException {
        if (name == null) {
            throw new ModelException("name must not be null");
        }
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // A null description is stored as an empty string, so getDescription never returns null
        // after this call.
        if (description == null) {
            this.description = "";
        } else {
            this.description = description;
        }
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public int getOwnerSiteId() {
        return ownerSiteId;
    }

    public void setOwnerSiteId(int ownerSiteId) {
        this.ownerSiteId = ownerSiteId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getGroupSiteId() {
        return groupSiteId;
    }

    public void setGroupSiteId(int groupSiteId) {
        this.groupSiteId = groupSiteId;
    }

    public Long getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(Long avatarId) {
        this.avatarId = avatarId;
    }

    public Integer getAvatarSiteId() {
        return avatarSiteId;
    }

    public void setAvatarSiteId(Integer avatarSiteId) {
        this.avatarSiteId = avatarSiteId;
    }

    public String getAvatarFilename() {
        return avatarFilename;
    }

    public void setAvatarFilename(String avatarFilename) {
        this.avatarFilename = avatarFilename;
    }

    @Override
    public String toString() {
        // A missing local id prints as "(null)"; the avatar fields are not included in the output.
        return "Group: _id = " + (_id != null ? String.valueOf(_id) : "(null)") +
        		", groupId = " + groupId +
        		", groupSiteId = " + groupSiteId +
                ", name = " + name +
                ", description = " + description +
                ", ownerId = " + ownerId +
                ", ownerSiteId = " + ownerSiteId;
    }

}
