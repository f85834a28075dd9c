/*
 * Combines three separate lists into IInteractionTimestamp objects.
 */
package at.g4g.shakeit.interfaces.services;

import at.g4g.shakeit.exceptions.UnevenListSizeException;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;

import java.util.Date;
import java.util.List;

/**
 * Interface for creating IInteractionTimestamps
 */
public interface InteractionTimestampFactory {
	/**
	 * The three lists are matched by index, and UnevenListSizeException is declared for lists
	 * whose sizes differ.
	 */
	public List<IInteractionTimestamp> createTimestamps(List<Long> interactionIds, List<Integer> interactionTypes, List<Date> timestamps) throws UnevenListSizeException;
}
