/*
 * Per-contact privacy and messaging flags, each with a boolean getter and setter. The constructor
 * sets the starting values, and toString reports them in one line. The fields have package access,
 * so code in the same package can read or write them without going through the setters.
 */
package at.g4g.shakeit.model;

import java.io.Serializable;

public class ContactSettings implements Serializable {

    private static final long serialVersionUID = -8187841626432531016L;
    /**
     * Several accessor names differ from their fields; for example, isPushMessaging reads
     * activePushMessaging, and isBirthdayNotifications reads activateBirthdayNotifications.
     */
    boolean activePushMessaging;
    boolean canViewSexy;
    boolean contactLocked;
    boolean activateBirthdayNotifications;
    boolean canSeeMyLocation;
    boolean alwaysSendReadConfirmation;
    boolean alwaysForceSendReceiptConfirmation;
    boolean vibrateOnly;
    boolean isNotGlobal;

    /**
     * Starting values are push messaging on, sexy content hidden, contact unlocked, birthday
     * notifications on, location shared, no automatic read confirmation and not global.
     * alwaysForceSendReceiptConfirmation is never set here, so it keeps Java's default of false.
     */
    public ContactSettings() {
        super();
        setPushMessaging(true);
        setCanViewSexy(false);
        setContactLocked(false);
        setBirthdayNotifications(true);
        setCanSeeMyLocation(true);
        setAlwaysSendReadConfirmation(false);
        setNotGlobal(false);
    }

    public boolean isPushMessaging() {
        return activePushMessaging;
    }

    public void setPushMessaging(boolean activePushMessaging) {
        this.activePushMessaging = activePushMessaging;
    }

    public boolean isCanViewSexy() {
        return canViewSexy;
    }

    public void setCanViewSexy(boolean canViewSexy) {
        this.canViewSexy = canViewSexy;
    }

    public boolean isContactLocked() {
        return contactLocked;
    }

    public void setContactLocked(boolean contactLocked) {
        this.contactLocked = contactLocked;
    }

    public boolean isBirthdayNotifications() {
        return activateBirthdayNotifications;
    }

    public void setBirthdayNotifications(boolean activateBirthdayNotifications) {
        this.activateBirthdayNotifications = activateBirthdayNotifications;
    }

    public boolean isCanSeeMyLocation() {
        return canSeeMyLocation;
    }

    public void setCanSeeMyLocation(boolean canSeeMyLocation) {
        this.canSeeMyLocation = canSeeMyLocation;
    }

    public boolean isAlwaysSendReadConfirmation() {
        return alwaysSendReadConfirmation;
    }

    public void setAlwaysSendReadConfirmation(boolean alwaysSendReadConfirmation) {
        this.alwaysSendReadConfirmation = alwaysSendReadConfirmation;
    }

    public boolean isAlwaysForceSendReceiptConfirmation() {
        return alwaysForceSendReceiptConfirmation;
    }

    public void setAlwaysForceSendReceiptConfirmation(boolean alwaysForceSendReceiptConfirmation) {
        this.alwaysForceSendReceiptConfirmation = alwaysForceSendReceiptConfirmation;
    }

    public boolean isNotGlobal() {
        return isNotGlobal;
    }

    public void setNotGlobal(boolean isNotGlobal) {
        this.isNotGlobal = isNotGlobal;
    }

    @Override
    public String toString() {
        // The flags are printed under their field names rather than their accessor names, for
        // example activePushMessaging rather than pushMessaging.
        return "ContactSettings{" +
                "activePushMessaging=" + activePushMessaging +
                ", canViewSexy=" + canViewSexy +
                ", contactLocked=" + contactLocked +
                ", activateBirthdayNotifications=" + activateBirthdayNotifications +
                ", canSeeMyLocation=" + canSeeMyLocation +
                ", alwaysSendReadConfirmation=" + alwaysSendReadConfirmation +
                ", alwaysForceSendReceiptConfirmation=" + alwaysForceSendReceiptConfirmation +
                '}';
    }
}
