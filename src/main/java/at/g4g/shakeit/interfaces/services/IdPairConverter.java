/*
 * Builds an IIdPair from an id and a type, and splits lists of pairs into separate id and type
 * lists.
 */
package at.g4g.shakeit.interfaces.services;

import at.g4g.shakeit.interfaces.classes.IIdPair;

import java.util.List;

public interface IdPairConverter {
	public IIdPair createIdPair(Long id, Integer type);

	public List<Integer> extractTypes(List<IIdPair> pairs);

	public List<Long> extractIds(List<IIdPair> pairs);
}
