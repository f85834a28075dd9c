/*
 * Creates IdPair values from an id and a site id, and splits a list of pairs back into two lists,
 * one of ids and one of site ids, each in the input order.
 */
package at.g4g.shakeit.util;

import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.services.IdPairConverter;
import at.g4g.shakeit.model.IdPair;

import java.util.ArrayList;
import java.util.List;

public class DefaultIdPairFactory implements IdPairConverter{

	@Override
	public IIdPair createIdPair(Long id, Integer siteId) {
		return new IdPair(id, siteId);
	}

	@Override
	public List<Long> extractIds(List<IIdPair> pairs) {
		List<Long> result = new ArrayList<Long>();
		for(IIdPair pair : pairs) {
			result.add(pair.getId());
		}
		return result;
	}

	@Override
	public List<Integer> extractTypes(List<IIdPair> pairs) {
		List<Integer> result = new ArrayList<Integer>();
		for(IIdPair pair : pairs) {
			result.add(pair.getSiteId());
		}
		return result;
	}

}
