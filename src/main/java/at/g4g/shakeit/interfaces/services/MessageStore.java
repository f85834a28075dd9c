/*
 * Local persistence of messages: loading a serializable list for a user and version, saving lists
 * with or without a day limit, tracking pending messages and the last sync date, and exporting to
 * a directory. The save and state-update methods report their outcome as a boolean instead of
 * declaring an exception.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.model.ModelException;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Interface for storing and retrieving messages
 */
public interface MessageStore {
	public ISerializeableList<IMessage> loadMessages(Context context, Long userId, int version);

	public boolean hasPendingMessages(Context context);

	public Date getLastSync(Context context);

	public boolean updateChatMessageStates(Context context);
	
	/**
	 * T must be both a List and Serializable, and because the List is raw, its element type goes
	 * unchecked.
	 */
	public <T extends List & Serializable> boolean saveListWithLimit(Context context, T list, long dayLimit);

	public <T extends List & Serializable> boolean saveList(Context context, T messages);

	/**
	 * Builds one message from sender, owner and receiver pairs plus its body bytes, and declares
	 * ModelException.
	 */
	public IMessage createMessage(IIdPair sender, IIdPair owner, IIdPair receiver, int deliveryState, byte[] body, int version, Date createdAt, boolean read, List<IInteractionTimestamp> timestamps) throws ModelException;

	public void exportTo(Context context, File directory);
}
