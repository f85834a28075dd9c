/*
 * Keeps an ordered list of IdPair values without duplicates, each pair joining a long id with an
 * int site id. Pairs can be added one at a time, from two parallel lists, or from another
 * IdPairList. Every path goes through addPair, which skips any pair the list already contains.
 * getFirstIds and getSecondIds split the list back into two parallel lists in the same order.
 */
package at.g4g.shakeit.model;

import java.util.ArrayList;
import java.util.Iterator;

public class IdPairList implements Iterable<IdPair> {
	
	private ArrayList<IdPair> pairs = new ArrayList<IdPair>();
	
	/**
	 * Duplicates are judged by IdPair.equals through a linear contains scan, so adding n pairs
	 * costs on the order of n² comparisons.
	 */
	public void addPair(IdPair pair) {
		if(!getPairs().contains(pair)) getPairs().add(pair);
	}
	
	public int getSize() {
		return pairs.size();
	}
	
	public void addPairs(ArrayList<Long> ids , ArrayList<Integer> siteIds) {
		// Lists of different lengths add nothing; equal lengths pair element i with element i, so
		// ids [5, 7] and siteIds [1, 2] give (5,1) and (7,2).
		if(ids.size() == siteIds.size()) {
			for(int i = 0; i < ids.size(); i++){
				addPair(new IdPair(ids.get(i), siteIds.get(i)));
			}
		}
	}

	public void addAllPairs(IdPairList list) {
		for(IdPair pair:list) {
			addPair(pair);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no pairs; getSecondIds does the same.
	 */
	public ArrayList<Long> getFirstIds() {
		ArrayList<Long> ids = null;
		if (getSize()>0) {
			ids = new ArrayList<Long>();
			
			for(IdPair pair:pairs) {
				ids.add(pair.getId());
			}
		}
		return ids;
	}
	
	public ArrayList<Integer> getSecondIds() {
		ArrayList<Integer> siteIds = null;
		if (getSize()>0) {
			siteIds = new ArrayList<Integer>();
			
			for(IdPair pair:pairs) {
				siteIds.add(pair.getSiteId());
			}
		}
		return siteIds;
	}

	public IdPair getPair(int index) {
		return getPairs().get(index);
	}
	
	public void removePair(IdPair pair) {
		getPairs().remove(pair);
	}

	@Override public Iterator iterator() {
		return getPairs().iterator();
	}

	/**
	 * Returns the live backing list, so additions made through it skip the duplicate check.
	 */
	public ArrayList<IdPair> getPairs() {
		return pairs;
	}
}
