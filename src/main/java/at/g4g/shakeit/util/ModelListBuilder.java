/*
 * Builds lists of LookAroundResult entries, either by asking the server around a position or by
 * combining parallel lists of user fields index by index.
 */
package at.g4g.shakeit.util;

import android.content.Context;

import at.g4g.shakeit.model.Dimensions;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.services.ServerClient;

import java.util.ArrayList;

public class ModelListBuilder {

	public static ArrayList<LookAroundResult> buildChatEntries(Context context, Double latitude,
			Double longitude) throws Exception {
		ArrayList<LookAroundResult> result = null; 
		ServerClient client = ServerClient.from(context);
		// If findShakeMatch returns null, the method returns null. Otherwise findNearbyUsers is
		// called once per index below the height, so height 3 queries indexes 0, 1 and 2, and the
		// results are joined in that order.
		Dimensions dimensions = client.findShakeMatch(latitude, longitude);
		if (dimensions != null){
			result = new ArrayList<LookAroundResult>();
			for (int i=0;i<dimensions.getHeight();i++) {
				result.addAll(client.findNearbyUsers(latitude, longitude, i));
			}
		}
		return result;
	}

	public static ArrayList<LookAroundResult> buildChatEntries(
			ArrayList<Long> ids, ArrayList<Integer> sites,
			ArrayList<String> names, ArrayList<Long> imageIds,
			ArrayList<Integer> imageSiteIds, ArrayList<String> statuses,
			ArrayList<String> facebookIds, ArrayList<Double> lats,
			ArrayList<Double> lngs, ArrayList<Integer> uploads) {
		ArrayList<LookAroundResult> result = null;
		// Null ids give null. Every other list must hold at least as many elements as ids, because
		// each is read at the same index.
		if(ids != null) {
			result = new ArrayList<LookAroundResult>();
            LookAroundResult entry = null;
			for (int i=0;i<ids.size();i++) {
				try {
                    entry = new LookAroundResult(ids.get(i), sites.get(i), names.get(i), imageIds.get(i), imageSiteIds.get(i), statuses.get(i), facebookIds.get(i), lats.get(i), lngs.get(i), uploads.get(i));
                } catch (ModelException e) {
                    e.printStackTrace();
                    // A single invalid entry discards the whole list, and the method returns null
                    // rather than a partial list.
                    result = null;
                    entry = null;
                    break;
                }
                result.add(entry);
			}
		}
		return result;
	}
	
}
