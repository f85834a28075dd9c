/*
 * Holds a contact's display name, lookup key, phone number and email lists, avatar file name, a
 * storage id and an optional linked user id pair. The List-typed interface methods delegate to
 * ArrayList-typed ones. The user ids are created lazily through the service locator's factory with
 * -1 values, and equality and hashing go by lookup key alone.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class PhoneContact implements IPhoneContact {

	private static final long serialVersionUID = 3259163330922318193L;
	private Long _id = null;
	private String displayName;
	private String lookupKey;
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	private ArrayList<String> emailAddresses = new ArrayList<String>();
	private String avatarFilename;
    private IIdPair userIds = null;

    public PhoneContact() {
	}

	/**
	 * The lists are stored as given, replacing the empty defaults, so a null argument leaves that
	 * list null.
	 */
	public PhoneContact(String displayName, String lookupKey,
			ArrayList<String> phoneNumber, ArrayList<String> emailAdresses,
			String avatarFilename) throws ModelException {
		setDisplayName(displayName);
		setLookupKey(lookupKey);
		setEmailAddresses(emailAdresses);
		setPhoneNumbers(phoneNumber);
		setAvatarFilename(avatarFilename);
	}

	public PhoneContact(String displayName, String lookupKey) {
		this();
		setDisplayName(displayName);
		setLookupKey(lookupKey);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ArrayList<String> getEmailAddresses() {
		return emailAddresses;
	}

    @Override
    public List getEmails() {
        return this.getEmailAddresses();
    }

    @Override
	public void setEmails(List<String> emailAddresses) {
		// Casts to ArrayList, so the argument must be an ArrayList or null, and any other List
		// throws ClassCastException.
		this.setEmailAddresses((ArrayList<String>) emailAddresses);
	}

    @Override
    public void addEmailAddress(String emailAddress) {
        emailAddresses.add(emailAddress);
    }

    public void setEmailAddresses(ArrayList<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	@Override
	public String getLookupKey() {
		return lookupKey;
	}

	@Override
	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	@Override
	public String getAvatarFilename() {
		return avatarFilename;
	}

	@Override
	public void setAvatarFilename(String avatarFilename) {
		this.avatarFilename = avatarFilename;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

    @Override
    public String getPhoneNumber(int index) {
        // Returns null for an index at or past the end, for example index 2 on a two-number list.
        // A negative index still reaches get and throws IndexOutOfBoundsException.
        return phoneNumbers.size() > index ? phoneNumbers.get(index) : null;
    }

    @Override
    public List getPhoneNumberList() {
        return this.getPhoneNumbers();
    }

    @Override
    public void setPhoneNumbers(List<String> phoneNumbers) {
        // The cast selects the ArrayList overload at compile time, so this does not call itself.
        // It has the same ArrayList-only precondition as setEmails.
        this.setPhoneNumbers((ArrayList<String>) phoneNumbers);
    }

    @Override
    public void addPhoneNumber(String phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    @Override
    public Long getContactId() {
        return this.getId();
    }

    @Override
    public void setContactId(Long id) {
        this.setId(id);
    }

    @Override
    public long getUserId() {
        initUserIds();
        // The cast unboxes the pair's Long id into the primitive return value.
        return (long) this.userIds.getId();
    }

    // Lazily creates the user id pair with -1 as "not set" marker
    private void initUserIds() {
        if (this.userIds == null) {
            this.userIds = ServiceLocator.getFactory().createIdPair(-1L, -1);
        }
    }

    @Override
    public void setUserId(long userId) {
        initUserIds();
        this.userIds.setId(userId);
    }

    @Override
    public int getUserSiteId() {
        initUserIds();
        return this.userIds.getSiteId();
    }

    @Override
    public void setUserSiteId(int userSiteId) {
        initUserIds();
        this.userIds.setSiteId(userSiteId);
    }

    @Override
    public boolean equals(Object obj) {
        IPhoneContact pc = (IPhoneContact) obj;
        // Two contacts with the same lookup key are equal whatever their names or numbers, and the
        // argument is cast to IPhoneContact.
        return this.lookupKey.equals(pc.getLookupKey());
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares, with 0 for a null key, so contacts that are
        // equal by key share a hash code.
        return lookupKey == null ? 0 : lookupKey.hashCode();
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public Long getId() {
		return _id;
	}

	public void setId(Long _id) {
		this._id = _id;
	}

}
