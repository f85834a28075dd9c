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
     * name
     * @return
     */
    String getName();

    /**
     * sets the name
     * @param name
     */
    void setName(String name);

    /**
     * sets firstname
     * @param firstname
     */
    void setFirstName(String firstname);

    /**
     * lastname
     * @return
     */
    String getLastName();
    

    /**
     * gets nickname
     * @return
     */
    String getNickname();


    /**
     * sets lastname
     * @param lastname
     */
    void setLastName(String lastname);
    
    /**
     * sets the nickname
     * @param nickname
     */
    void setNickname(String nickname);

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
     * sets the phone numbers
     * @param phoneNumbers
     */
    void setPhoneNumbers(List<String> phoneNumbers);

    /**
     * Gets a single email, chosen by emailId, rather than the whole list from getEmails.
     */
    String getEmail(int emailId);
    
    
    /**
     * Android Id of this Contact
     * @return
     */
    long getAndroidId();

    /**
     * Sets the Android id of this contact.
     */
    void setAndroidId(long id);

    /**
     * the id of the site
     * @return
     */
    int getSiteId();

    /**
     * @param siteid
     */
    void setSiteId(int siteid);
}
