package at.g4g.shakeit.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.download.ValueCallback;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.services.MessengerRegistry;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.AccountService;
import at.g4g.shakeit.services.ServiceLocator;

/**
 * The ValueCallback overloads start AccountService work and get results back through a handler.
 * The Messenger overloads do the work directly and reply through the messenger.
 */
public class AccountHelper implements MessengerRegistry{
	
	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessengerRegistry#unregister(android.content.Context, java.lang.String, at.g4g.shakeit.download.ValueCallback)
	 */
	@Override
	public void unregister(Context context, String fbToken, ValueCallback callback) {		
		ServiceLocator.ensureInitialized();
		// A null callback passes a null handler, so no result is delivered.
		AccountService.startFacebookRecovery(context, fbToken, callback != null ? createCallbackHandler(callback) : null);
	}

	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessengerRegistry#register(android.content.Context, java.lang.String, at.g4g.shakeit.download.ValueCallback)
	 */
	@Override
	public void register(Context context, String fbToken, ValueCallback callback) {		
		ServiceLocator.ensureInitialized();
		AccountService.startDuplicateCheck(context, fbToken, callback != null ? createCallbackHandler(callback) : null);
	}
	
	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessengerRegistry#register(android.content.Context, java.lang.String, android.os.Messenger)
	 */
	@Override
	public void register(Context context, String fbToken, Messenger messenger) {
		UserApi userService = ServiceLocator.getUserService();
		Boolean isDuplicate = false;
		try {
			// Any failure is logged and reported to the messenger as an error.
			isDuplicate = userService.isRegistered(context, fbToken);
			sendDuplicateResult(messenger, isDuplicate);
		} catch (Exception e) {
			e.printStackTrace();
			DownloadUtil.notifyDownloadError(messenger, null, e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessengerRegistry#unregister(android.content.Context, java.lang.String, android.os.Messenger)
	 */
	@Override
	public void unregister(Context context, String fbToken, Messenger messenger) {
		UserApi userService = ServiceLocator.getUserService();
		try {
			// The first component is treated as the password and the second as the username, here
			// and in sendLoginResult; both places must keep the same order.
			Pair<String, String> loginPair = userService.splitName(context, fbToken);
			createUser(context, loginPair.second, loginPair.first);
			// Sent only after createUser returns; a failure while saving the user is reported to
			// the caller as an error.
			sendLoginResult(messenger, loginPair);
		} catch (Exception e) {
			e.printStackTrace();
			DownloadUtil.notifyDownloadError(messenger, null, e.toString());
		}
	}
	
	/**
	 * Saves the new user in the database.
	 *
	 * @param context the context
	 * @param username the username
	 * @param password the password
	 * @return the user which was saved in the database.
	 * @throws Exception the exception if the user was not saved.
	 */
	public User createUser(Context context, String username, String password) throws Exception {
		ShakeItDatabase database = ShakeItDatabase.getInstance(context);
		Preferences preferences = ServiceLocator.getPreferences(context);
		// The credentials and the registered flag are written before any user-service call, and
		// they stay written if a later step throws.
		preferences.put("username", username);
		preferences.put("password", password);
		preferences.put("registered", "true");
		UserApi userService = ServiceLocator.getUserService();
		userService.getLastUpdate(context);
		Pair<Long, Integer> userId = preferences.getLoginPair();
		// getUserByPair must return a User here, or the cast throws ClassCastException.
		User myself = (User) userService.getUserByPair(context, userId.first, userId.second);
		database.saveUser((IUser) myself);
		return myself;
	}
	
	
	/**
	 * Creates a messenger handler so the communication between the activity and the service is possible.
	 *
	 * @param listener the listener
	 * @return the messenger
	 */
	private static Handler createCallbackHandler(final ValueCallback listener) {
		// The handler runs on the main looper, so listener callbacks reach the UI thread from any
		// sender. The arg1 codes are 1 for duplicate, 2 for login and -1 for error, and must match
		// the senders below.
		return listener != null ? new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message inputMessage) {
				Integer type = inputMessage.arg1;
				Bundle data = inputMessage.getData();
				switch (type) {
				case 1:
					if(data != null){
						// A missing key reads as false, so it is reported as not a duplicate.
						Boolean isDuplicate = data.getBoolean("at.g4g.shakeit.listener.extra.IS_DUPLICATE", false);
						listener.onDuplicateResult(isDuplicate);
					}
					break;
				case 2:
					if(data != null){
						String id = data.getString("at.g4g.shakeit.listener.extra.LOGIN_ID");
						String password = data.getString("at.g4g.shakeit.listener.extra.PASSWORD");
						listener.onLoginResult(id, password);
					}
					break;
				case -1:
					if (data != null) {
						String error = data.getString("at.g4g.shakeit.listener.extra.DOWNLOAD_ERROR_REASON");
						listener.onError(error);
					}
					break;
				default:
					break;
				}
			}
		}:null;
	}
	
	/**
	 * Used to transmit the result of the duplicate check.
	 *
	 * @param messenger the messenger
	 * @param isDuplicate the is duplicate
	 */
	private static void sendDuplicateResult(Messenger messenger, Boolean isDuplicate) {
		if(messenger != null) {
			Message message = new Message();
			// Code 1 matches the duplicate case in createCallbackHandler.
			message.arg1 = 1; 
			Bundle data = new Bundle();
			data.putBoolean("at.g4g.shakeit.listener.extra.IS_DUPLICATE", isDuplicate);
			message.setData(data);
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the result of the login.
	 *
	 * @param messenger the messenger
	 * @param loginPair the login pair
	 */
	private static void sendLoginResult(Messenger messenger, Pair<String, String> loginPair) {
		if(messenger != null) {
			Message message = new Message();
			// Code 2 matches the login case in createCallbackHandler.
			message.arg1 = 2; 
			Bundle data = new Bundle();
			data.putString("at.g4g.shakeit.listener.extra.PASSWORD", loginPair.first);
			data.putString("at.g4g.shakeit.listener.extra.LOGIN_ID", loginPair.second);
			message.setData(data);
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
