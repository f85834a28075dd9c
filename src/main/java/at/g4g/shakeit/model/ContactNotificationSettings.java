/*
 * Per-chat notification settings that add a database id, site id, enabled flag and chat id pair to
 * the notification fields inherited from NotificationSettings. Instances start either with silent
 * defaults or as a copy of another NotificationSettings, and matches tells whether two settings
 * would sound the same.
 */
package at.g4g.shakeit.model;

import java.io.Serializable;

public class ContactNotificationSettings extends NotificationSettings implements Serializable {

    private static final long serialVersionUID = 8267028065390364119L;
    /**
     * Copied from NotificationSettings when the class is initialized; these fields are not final,
     * so reassigning one changes only this class's copy.
     */
    public static int TYPE_SILENT = NotificationSettings.TYPE_SILENT;
    public static int TYPE_NOTIFY = NotificationSettings.TYPE_NOTIFY;
    public static int TYPE_ALARM = NotificationSettings.TYPE_ALARM;
    long settingId;
    int settingSiteId;
    int type;
    String soundName;
    Integer soundVolume;
    Integer startTime;
    Integer endTime;
    private boolean isEnabled;
    private long chatId;
    private int chatSiteId;

    /**
     * Defaults are silent, an empty sound name, no start or end time, and enabled; the sound
     * volume stays null, and the ids and chat pair stay 0.
     */
    public ContactNotificationSettings() {
        super();
        setType(TYPE_SILENT);
        setSoundName("");
        setStartTime(null);
        setEndTime(null);
        setEnabled(true);
    }

    /**
     * Compares only type, sound name and sound volume, treating two nulls as equal. Start time,
     * end time and the enabled flag are ignored, so two settings can match with different time
     * windows.
     */
    public boolean matches(NotificationSettings ns) {
        return (ns.getType() == getType()
                && (ns.getSoundName() == null ? getSoundName() == null : ns.getSoundName().equals(getSoundName()))
                && (ns.getSoundVolume() == null ? getSoundVolume() == null : ns.getSoundVolume().equals(getSoundVolume())));
    }

    /**
     * Copies type, sound name, times and volume from any NotificationSettings and always enables
     * the copy, whatever the source's state. The notification ids and chat ids are not copied and
     * stay 0.
     */
    public ContactNotificationSettings(NotificationSettings ns) {
        super();
        setType(ns.getType());
        setSoundName(ns.getSoundName());
        setStartTime(ns.getStartTime());
        setEndTime(ns.getEndTime());
        setEnabled(true);
        setSoundVolume(ns.getSoundVolume());
    }

    public long getNotificationId() {
        return settingId;
    }

    public void setNotificationId(long settingId) {
        this.settingId = settingId;
    }

    public int getNotificationSiteId() {
        return settingSiteId;
    }

    public void setNotificationSiteId(int settingSiteId) {
        this.settingSiteId = settingSiteId;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getSoundName() {
        return soundName;
    }

    @Override
    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    @Override
    public Integer getSoundVolume() {
        return soundVolume;
    }

    @Override
    public void setSoundVolume(Integer soundVolume) {
        this.soundVolume = soundVolume;
    }

    @Override
    public Integer getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    @Override
    public Integer getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public long getChatId() {
        return chatId;
    }

    /**
     * The argument is stored as the chat id, although it is named contactId.
     */
    public void setChatId(long contactId) {
        this.chatId = contactId;
    }

    public int getChatSiteId() {
        return chatSiteId;
    }

    public void setChatSiteId(int contactSiteId) {
        this.chatSiteId = contactSiteId;
    }

}
