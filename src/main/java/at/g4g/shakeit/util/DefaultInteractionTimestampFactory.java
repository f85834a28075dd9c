/*
 * Turns parallel lists of ids, site ids and dates into interaction timestamp objects.
 * createTimestamps first joins each id with its site id through the IdPairConverter from
 * ServiceLocator. It then hands the pairs to createInteractionTimestamps, which matches each pair
 * with the date at the same index.
 */
package at.g4g.shakeit.util;

import at.g4g.shakeit.exceptions.UnevenListSizeException;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;
import at.g4g.shakeit.interfaces.services.IdPairConverter;
import at.g4g.shakeit.interfaces.services.InteractionTimestampFactory;
import at.g4g.shakeit.model.InteractionTimestamp;
import at.g4g.shakeit.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DefaultInteractionTimestampFactory implements InteractionTimestampFactory {

	public IInteractionTimestamp createInteractionTimestamp(IIdPair id,
			Date timestamp) {
		return new InteractionTimestamp(id, timestamp);
	}

	@Override
	public List<IInteractionTimestamp> createTimestamps(List<Long> ids, List<Integer> siteIds,
			List<Date> timestamps) throws UnevenListSizeException {
		// All three lists must have the same size. A mismatch throws before any object is built,
		// and empty lists give an empty result.
		if(ids.size() != siteIds.size() ||
		   ids.size() != timestamps.size()) throw new UnevenListSizeException();
		IdPairConverter converter = ServiceLocator.getIdPairConverter();
		List<IIdPair> pairs = new ArrayList<IIdPair>();
		// Example: ids [5, 6] and site ids [1, 1] give the pairs (5, 1) and (6, 1), which are then
		// matched with the first and second dates.
		for (int i=0;i<ids.size();i++) {
			pairs.add(converter.createIdPair(ids.get(i), siteIds.get(i)));
		}
		return createInteractionTimestamps(pairs, timestamps);
	}

	public List<IInteractionTimestamp> createInteractionTimestamps(
			List<IIdPair> ids, List<Date> timestamps) throws UnevenListSizeException {
		// This check is repeated because the method is public and can be called directly with
		// pairs that were built elsewhere.
		if(ids.size() != timestamps.size()) throw new UnevenListSizeException();
		List<IInteractionTimestamp> result = new ArrayList<IInteractionTimestamp>();
		for (int i=0;i<ids.size();i++) {
			result.add(createInteractionTimestamp(ids.get(i), timestamps.get(i)));
		}
		return result;
	}

}
