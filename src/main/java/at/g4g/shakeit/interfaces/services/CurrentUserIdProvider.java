package at.g4g.shakeit.interfaces.services;

import android.content.Context;

/**
 * Interface providing the id of the current ShakeIt user
 */
public interface CurrentUserIdProvider {
	/**
	 * Returns the id of the currently logged in user
	 *
	 * @return id of the currently logged in user
	 */
	public Long getCurrentUserId(Context context);
}
