package at.g4g.shakeit.util;

import android.content.Context;

import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.interfaces.services.InteractionDao;
import at.g4g.shakeit.interfaces.services.SessionManager;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.ArrayList;

/**
 * Creates chat sessions and removes duplicated sessions from the database.
 */
public class ChatManager implements SessionManager {
	
	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.SessionManager#initialize(android.content.Context)
	 */
	@Override
	public void initialize(Context context) {
		// Runs once at startup of the session manager and cleans every stored interaction.
		InteractionDao interactionDao = ServiceLocator.getInteractionDao();
		ArrayList<ChatRecord> chats = interactionDao.getInteractions(context);
		removeDuplicates(context, chats);
	}
	
	/**
	 * Removes duplicated sessions. To ensure the database does not contain duplicates.
	 *
	 * @param context the context
	 * @param chats the chats
	 */
	private void removeDuplicates(Context context, ArrayList<ChatRecord> chats){
		InteractionDao interactionDao = ServiceLocator.getInteractionDao();
		for(int i = 0; i < chats.size(); i++){
			ChatRecord chatRecord = chats.get(i);
			// The first of several equal records is kept and each later equal one is deleted. The
			// list is not changed, so with three equal records the third is deleted again at the
			// next index, and that NotInDatabaseException is only logged.
			for(int k = i + 1; k < chats.size(); k++){
				ChatRecord next = chats.get(k);
				if(chatRecord.equals(next)){
					try {
						interactionDao.deleteInteraction(context, next);
					} catch (NotInDatabaseException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Creates a new chat.
	 *
	 * @param sessionType the session type
	 * @param chatId the chat id
	 * @param siteId the site id
	 * @return the chat
	 * @throws ModelException if the chat could not be created
	 */
	public ChatRecord createChat(Integer sessionType, Long chatId, Integer siteId) throws ModelException {
		return new Chat(sessionType, chatId, siteId);
	}
	
	
	/* (non-Javadoc)
	 * @see at.g4g.shakeit.interfaces.services.SessionManager#createSession(java.lang.Long, java.lang.Integer, java.lang.Long, java.lang.Integer)
	 */
	@Override
	public ChatRecord createSession(Long id, Integer sessionType, Long chatId, Integer siteId) throws ModelException {
		ChatRecord chatRecord = createChat(sessionType, chatId, siteId);
		// The session id is set after construction, because Chat's constructor takes no id.
		chatRecord.setId(id);
		return chatRecord;
	}
}
