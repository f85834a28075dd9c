/*
 * Remote user calls: fetching messages for interactions, matching phone contacts, listing and
 * looking up users, registering a profile, and querying file information, last update and
 * registration status. Most methods declare a plain Exception, so callers must catch broadly,
 * while getMessages, createUserProfile and splitName declare none.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.util.Pair;

import java.util.Date;
import java.util.List;

public interface UserApi {
	public ISerializeableList<IMessage> getMessages(Context context, List<IIdPair> interactions);
	
	public List<IPhoneContact> matchContacts(Context context, List<IPhoneContact> phoneContacts) throws Exception;

	public List<IUser> getAllUsers(Context context) throws Exception;

	/**
	 * Takes each profile field as a separate argument, including images as Strings and the
	 * password, and returns a Pair of two Strings.
	 */
	public Pair<String, String> createUserProfile(Context context, String profileImage, String backgroundImage, int avatarStore, String name, Date birthday, String phone, String email, String password);

	public IUser getUserByPair(Context context, Long userId, Integer version) throws Exception;

	public IUser getUser(Context context, IIdPair paramIds) throws Exception;

	/**
	 * Takes one name String and returns a Pair of two Strings.
	 */
	public Pair<String, String> splitName(Context context, String name);

	public IFileInformation getFileInformation(Context context, IIdPair userIds) throws Exception;

	public Date getLastUpdate(Context context) throws Exception;
	
	public Boolean isRegistered(Context context, String phone) throws Exception;
}
