/*
 * Registration grouped by a String category, with register and unregister each overloaded to take
 * either an Android Messenger or a ValueCallback.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;
import android.os.Messenger;

import at.g4g.shakeit.download.ValueCallback;

/**
 * Interface for creating a registry of Messengers classified by type
 */
public interface MessengerRegistry {
	public void register(Context context, String category, Messenger messenger);

	public void register(Context context, String category, ValueCallback callback);

	public void unregister(Context context, String category, Messenger messenger);

	public void unregister(Context context, String category, ValueCallback callback);
}
