package at.g4g.shakeit.download;

import at.g4g.shakeit.interfaces.classes.IUser;

/**
 * Result of a contact lookup, called on the main thread: each phone contact found as a user.
 */
public interface UserCallback {

	void onUserAdded(IUser user);

	void onError(String reason);
}
