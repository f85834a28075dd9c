/*
 * Storage of chat interactions keyed by id, type and version. createInteraction returns a
 * ChatRecord and insertInteraction a long, and both declare InsertException. deleteInteraction
 * returns an Integer and declares NotInDatabaseException.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.ChatRecord;

import java.util.ArrayList;

/**
 * Interface encapsulating interaction access to the local database
 */
public interface InteractionDao {
	public ChatRecord createInteraction(Context context, Long id, Integer type, int version) throws InsertException;

	public ArrayList<ChatRecord> getInteractions(Context context);

	public Integer deleteInteraction(Context context, ChatRecord record) throws NotInDatabaseException;

	public long insertInteraction(Context context, Long id, Integer type, int version) throws InsertException;
}
