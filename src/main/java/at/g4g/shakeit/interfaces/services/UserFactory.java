/*
 * Builds an IUser from its profile fields and sends a user's data to an Android Messenger.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;
import android.os.Messenger;

import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.model.ModelException;

import java.util.Date;

public interface UserFactory {
	public void sendUserData(Context context, IIdPair userToSend, Messenger messenger);

	/**
	 * Every field is passed by position, with two username Strings and two status message Strings.
	 * x and y are adjacent Doubles, so swapping them compiles without error and the order must
	 * match exactly.
	 */
	public IUser createUser(String username, Integer gender, Long avatarId, Integer avatarSiteId, String statusMessage, Long backgroundImageId, Integer backgroundImageType, String statusMessageEx, String phoneNumber, Double x, Double y,
			String username2, boolean visible, Date createdAt, boolean registered, Date updatedAt) throws ModelException;
}
