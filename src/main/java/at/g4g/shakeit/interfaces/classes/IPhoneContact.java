package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for simplified handling of contacts in system. 
 * 
 */
public interface IPhoneContact extends Serializable {

	/**
	 * gets the id of this contact.
	 * @return
	 */
	Long getId();
	
	
	/**
	 * sets the id of this contact.
	 * @param id
	 */
	void setId(Long id);
	
    /**
     * display name
     * @return
     */
    String getDisplayName();

    /**
     * adds an email address
     * @param emailAddress
     */
    void addEmailAddress(String emailAddress);

    /**
     * sets the lookup key of the Android contact
     * @param lookupKey
     */
    void setLookupKey(String lookupKey);

    /**
     * lookup key of the Android contact
     * @return
     */
    String getLookupKey();
    

    /**
     * gets the avatar filename
     * @return
     */
    String getAvatarFilename();


    /**
     * sets the avatar filename
     * @param avatarFilename
     */
    void setAvatarFilename(String avatarFilename);
    
    /**
     * adds a phone number
     * @param phoneNumber
     */
    void addPhoneNumber(String phoneNumber);

    /**
     * sets the display name
     * @param displayname
     */
    void setDisplayName(String displayname);
    
    /**
     * Emails
     * @return
     */
    List<String> getEmails();

    /**
     * replaces all emails 
     * @param emails
     */
    void setEmails(List<String> emails);

    /**
     * Phone numbers
     * @return
     */
    List<String> getPhoneNumbers();

    /**
     * the same phone numbers, as a list
     * @return
     */
    List<String> getPhoneNumberList();

    /**
     * sets the phone numbers
     * @param phoneNumbers
     */
    void setPhoneNumbers(List<String> phoneNumbers);

    /**
     * Gets a single phone number, chosen by index, rather than the whole list from getPhoneNumbers.
     */
    String getPhoneNumber(int index);
    
    /**
     * the contact id, the same as getId
     * @return
     */
    Long getContactId();

    void setContactId(Long id);
    
    /**
     * user id of the user this contact was matched to
     * @return
     */
    long getUserId();

    /**
     * Sets the user id of this contact.
     */
    void setUserId(long id);

    /**
     * the site id of that user
     * @return
     */
    int getUserSiteId();

    /**
     * @param siteid
     */
    void setUserSiteId(int siteid);
}
