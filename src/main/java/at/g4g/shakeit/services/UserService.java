package at.g4g.shakeit.services;

import android.content.Context;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;

import at.g4g.shakeit.exceptions.MissingContactsPermissionException;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.services.IdPairConverter;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.model.SerializeableList;
import at.g4g.shakeit.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user calls of the server, each through its own ServerClient; and the contact sync, which
 * runs off the caller's thread.
 */
public class UserService implements UserApi {

    /**
     * Matches the phone contacts with the server and stores them (PhoneContactProvider's
     * startContactSync) on a thread of its own; results and errors go to target when given.
     */
    public static void syncContacts(final Context context, Handler target) {
        final Messenger messenger = target != null ? new Messenger(target) : null;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ServiceLocator.getPhoneContactProvider().startContactSync(context, messenger);
                } catch (MissingContactsPermissionException e) {
                    Log.e("UserService", "syncContacts: no permission to read the contacts");
                }
            }
        }).start();
    }

    @Override
    public ISerializeableList<IMessage> getMessages(Context context, List<IIdPair> interactions) {
        IdPairConverter ids = ServiceLocator.getIdPairConverter();
        SerializeableList<IMessage> messages = new SerializeableList<IMessage>();
        messages.addAll(ServerClient.from(context).fetchMessages(ids.extractIds(interactions), ids.extractTypes(interactions)));
        return messages;
    }

    /**
     * The contacts with a number that has an account, each with that account's id pair: the
     * server is asked for each contact's numbers until one is registered.
     */
    @Override
    public List<IPhoneContact> matchContacts(Context context, List<IPhoneContact> phoneContacts) throws Exception {
        ServerClient client = ServerClient.from(context);
        List<IPhoneContact> registered = new ArrayList<IPhoneContact>();
        for (IPhoneContact contact : phoneContacts) {
            List<String> numbers = contact.getPhoneNumberList();
            for (int i = 0; numbers != null && i < numbers.size(); i++) {
                Pair<Long, Integer> user = client.matchContact(numbers.get(i));
                if (user != null) {
                    contact.setUserId(user.first);
                    contact.setUserSiteId(user.second);
                    registered.add(contact);
                    break;
                }
            }
        }
        return registered;
    }

    /** The own account's friends, each fetched as a user. */
    @Override
    public List<IUser> getAllUsers(Context context) throws Exception {
        ServerClient client = ServerClient.from(context);
        List<IUser> friends = new ArrayList<IUser>();
        for (Pair<Long, Integer> friend : client.pullFriends())
            friends.add(client.fetchUser(friend.first, friend.second));
        return friends;
    }

    /**
     * Creates the account (the server stores the own id pair) and returns (password, username).
     * The Facebook id is linked by the caller once the account exists.
     */
    @Override
    public Pair<String, String> createUserProfile(Context context, String authCode, String displayName, int gender, String status, Date birthday, String phoneNumber, String language, String facebookId) {
        return ServerClient.from(context).attemptAccountCreation(authCode, displayName, gender, status, birthday, phoneNumber, language);
    }

    @Override
    public IUser getUserByPair(Context context, Long userId, Integer siteId) throws Exception {
        return ServerClient.from(context).fetchUser(userId, siteId);
    }

    @Override
    public IUser getUser(Context context, IIdPair ids) throws Exception {
        return getUserByPair(context, ids.getId(), ids.getSiteId());
    }

    /** New credentials, (password, username), of the account this Facebook id is linked to. */
    @Override
    public Pair<String, String> splitName(Context context, String facebookId) {
        return ServerClient.from(context).recoverFacebookAccount(facebookId);
    }

    @Override
    public IFileInformation getFileInformation(Context context, IIdPair fileIds) throws Exception {
        return ServerClient.from(context).fetchFileInfo(fileIds.getId(), fileIds.getSiteId());
    }

    /** The server's time. */
    @Override
    public Date getLastUpdate(Context context) throws Exception {
        return ServerClient.from(context).getTimestamp();
    }

    /** Whether an account has this Facebook id linked. */
    @Override
    public Boolean isRegistered(Context context, String facebookId) throws Exception {
        return ServerClient.from(context).checkFacebookRegistration(facebookId);
    }
}
