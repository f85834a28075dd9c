/*
 * Read access to a chat's local id, type, user id and site id.
 */
package at.g4g.shakeit.interfaces.classes;

public interface ChatRecord {
    Long getId();

    void setId(Long id);

    Integer getType();

    Long getChatUserId();

    Integer getChatSiteId();
}
