/*
 * Builds User models, and fetches a user from the user API, stores it through the user DAO and
 * reports the stored copy to a Messenger. Replies use arg1 1 with the user under the USER key, or
 * -1 with a reason string under REASON.
 */
package at.g4g.shakeit.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.services.UserFactory;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.Date;

public class UserInserter implements UserFactory {

    /**
     * Passes every argument unchanged to the User constructor, which may throw ModelException.
     */
    @Override
    public IUser createUser(String firstName, Integer loginType, Long id, Integer siteId, String fbId, Long avatarId, Integer avatarSiteId, String status, String description, Double latitude, Double longitude, String phoneNumber, boolean isOnline, Date lastLogin, boolean wasUser, Date likedAt) throws ModelException {
        return new User(firstName, loginType, id, siteId, fbId, avatarId, avatarSiteId, status, description, latitude, longitude, phoneNumber, isOnline, lastLogin, wasUser, likedAt);
    }

    /**
     * The user sent back is the one returned by insertUser, not the API object. An InsertException
     * is reported with the reason "Insert Exception". Any other failure, including one from the
     * API call, is reported with an empty reason.
     */
    @Override
    public void sendUserData(Context context, IIdPair userId, Messenger messenger) {
        UserApi userService = ServiceLocator.getUserService();
        try {
            IUser user = userService.getUserByPair(context, userId.getId(), userId.getSiteId());
            IUser dbuser = ServiceLocator.getUserDao().insertUser(context, user);
            sendUser(messenger, dbuser);
        } catch (InsertException ex) {
            ex.printStackTrace();
            sendError(messenger, "Insert Exception");
        } catch (Exception ex) {
            ex.printStackTrace();
            sendError(messenger, "");
        }
    }

    /**
     * With a null messenger no reply is sent, and a RemoteException is only printed.
     */
    private static void sendError(Messenger messenger, String reason) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = -1;
            Bundle data = new Bundle();
            data.putString("at.g4g.shakeit.listener.extra.REASON", reason);
            msg.setData(data);
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void sendUser(Messenger messenger, IUser user) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = 1;
            Bundle data = new Bundle();
            data.putSerializable("at.g4g.shakeit.listener.extra.USER", user);
            msg.setData(data);
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

}
