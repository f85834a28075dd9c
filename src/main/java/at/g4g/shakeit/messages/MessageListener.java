/*
 * Listener contract with two delivery paths: a single message, or a batch typed as both Collection
 * and List.
 */
package at.g4g.shakeit.messages;

import at.g4g.shakeit.interfaces.classes.IMessage;

import java.util.Collection;
import java.util.List;

/**
 * Told about newly received messages.
 */
public interface MessageListener extends MessageMarker {

	void receivedNewMessage(IMessage message);

	<T extends Collection<IMessage> & List<IMessage>> void receivedNewMessages(T messages);
}
