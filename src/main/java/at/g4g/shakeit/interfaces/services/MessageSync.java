/*
 * Listener-based channel in which MessageListener objects are added or removed, and sendMessages
 * takes a list that is both a List of IMessage and Serializable.
 */
package at.g4g.shakeit.interfaces.services;

import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.messages.MessageListener;

import java.io.Serializable;
import java.util.List;

/**
 * Interface synchronizing Messages between user's devices
 */
public interface MessageSync {
	public void addListener(MessageListener listener);

	public <T extends List<IMessage> & Serializable> void sendMessages(T messages);

	public void removeListener(MessageListener listener);
}
