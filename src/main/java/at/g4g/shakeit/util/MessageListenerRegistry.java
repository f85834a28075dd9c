package at.g4g.shakeit.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.services.MessageSync;
import at.g4g.shakeit.messages.MessageListener;
import at.g4g.shakeit.messages.MessageMarker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the registered listeners. Sends new messages to the registered listeners.
 */
public class MessageListenerRegistry implements MessageSync {
	
	/** The registered listeners. */
	private ArrayList<ListenerEntry<MessageListener>> listeners = new ArrayList<ListenerEntry<MessageListener>>();
	
	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessageSync#addListener(at.g4g.shakeit.messages.MessageListener)
	 */
	@Override
	public void addListener(MessageListener listener) {
		// Each listener object is registered at most once, compared by reference, and gets its own
		// messenger.
		if(!hasListener(listener)) {
			ListenerEntry<MessageListener> e = new ListenerEntry<MessageListener>(listener, createMessenger(listener));
			listeners.add(e);
		}
	}

	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessageSync#removeListener(at.g4g.shakeit.messages.MessageListener)
	 */
	@Override
	public void removeListener(MessageListener listener) {
		if(hasListener(listener)) {
			removeListenerEntry(listener);
		}
	}
	
	/**
	 * Checks if we are already registered.
	 *
	 * @param <T> the generic type
	 * @param listener the listener to check.
	 * @return true, if listener is already present.
	 */
	private <T extends MessageMarker> boolean hasListener(T listener) {
		boolean duplicate = false;
		for(ListenerEntry<MessageListener> entry: listeners) {
			// Once a match is found the flag stays true; the loop still scans every entry.
			duplicate = duplicate || !duplicate && entry.equals(listener) ? true : duplicate;
		}
		return duplicate;
	}
	
	/**
	 * Removes a listener from the list.
	 *
	 * @param <T> the generic type
	 * @param listener the listener to remove.
	 */
	private <T extends MessageMarker> void removeListenerEntry(T listener) {
		int i = 0;
		int index = -1;
		while(i < listeners.size() && index == -1) {
			// An entry equals the raw listener object it wraps, not another entry, so the listener
			// is what gets passed in.
			if(listeners.get(i).equals(listener)) {
				index = i;
			}
			i++;
		}
		if(index != -1)
			listeners.remove(index);
	}
	
	
	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.MessageSync#sendMessages(java.util.List)
	 */
	@Override
	public <T extends List<IMessage> & Serializable> void sendMessages(T messages) {
		// The listener list is not synchronized, so add, remove and send must happen on one
		// thread. Each listener's callback runs later on the main thread, not during this loop.
		for(ListenerEntry<MessageListener> entry : listeners) {
			Message message = new Message();
			// Code 2 with the key "extra.messages" matches case 2 in createMessenger.
			message.arg1 = 2; 
			Bundle data = new Bundle();
			// All listeners receive the same list object.
			data.putSerializable("extra.messages", messages);
			message.setData(data);
			try {
				entry.getMessenger().send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Creates a messenger handler so the communication between the activity and the service is possible.
	 *
	 * @param listener the listener
	 * @return the messenger
	 */
	private static Messenger createMessenger(final MessageListener listener) {		
		Messenger messenger = null;
		// A null listener gets no messenger, and sendMessages would then fail for that entry, so
		// listeners must not be null.
		if(listener != null) {
			Handler handler = new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message inputMessage) {
					Integer type = inputMessage.arg1;
					Bundle data = inputMessage.getData();
					switch (type) {
					case 1:
						if(data != null) {
							// Case 1 expects a single IMessage under "extra.message"; nothing in
							// this class sends that code.
							IMessage newMessage = (IMessage) data.getSerializable("extra.message");
							listener.receivedNewMessage(newMessage);
						}
						break;
					case 2:
						if(data != null) {
							// The cast requires an ArrayList, so callers of sendMessages must pass
							// one.
							ArrayList<IMessage> newMessages = (ArrayList<IMessage>) data.getSerializable("extra.messages");
							listener.receivedNewMessages(newMessages);
						}
						break;
					default:
						break;
					}
				}
			};
			messenger = new Messenger(handler);
		}
		return messenger;
	}
	
	/**
	 * The small class to store the listeners with their messengers.
	 *
	 * @param <T> the generic type
	 */
	private class ListenerEntry<T extends MessageMarker> {
		
		/** The listener. */
		private T listener = null;
		
		/** The messenger. */
		private Messenger messenger = null;
		
		/**
		 * Instantiates a new listener entry.
		 *
		 * @param listener the MessageListener.
		 * @param messenger the messenger to send the messages to.
		 */
		public ListenerEntry(T listener, Messenger messenger) {
			this.listener = listener;
			this.messenger = messenger;
		}

		/**
		 * Gets the messenger.
		 *
		 * @return the messenger
		 */
		public Messenger getMessenger() {
			return messenger;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			Boolean isEqual = false;			
			try {
				MessageMarker l = (MessageMarker) o;
				// Compares references only. An argument that is not a MessageMarker is logged and
				// counts as not equal.
				isEqual = listener == l;
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
	        return isEqual;
	    }
	}
}
