/*
 * Creates a ChatRecord session from a receiver id, type, lastSync value and version, plus an
 * initialize step that takes a Context.
 */
package at.g4g.shakeit.interfaces.services;

import android.content.Context;

import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.model.ModelException;

/**
 * Interface for managing sessions of chat records
 */
public interface SessionManager {
	public ChatRecord createSession(Long receiver, Integer type, Long lastSync, Integer version) throws ModelException;

	public void initialize(Context context);
}
