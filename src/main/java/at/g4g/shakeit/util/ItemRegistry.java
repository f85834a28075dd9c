package at.g4g.shakeit.util;

import at.g4g.shakeit.download.BaseCallback;

import java.util.ArrayList;

/**
 * Static registry of items, looked up by position
 *
 */
public class ItemRegistry {
	private static ArrayList<BaseCallback> items= new ArrayList<>();

	public static BaseCallback getItem(Integer position) {
		// Positions at or past the end return null instead of throwing.
		if(position<items.size()) return items.get(position); else return null;
	}

}
