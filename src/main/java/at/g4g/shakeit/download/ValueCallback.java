package at.g4g.shakeit.download;

/**
 * Results of the account service, called on the main thread.
 */
public interface ValueCallback {

	void onDuplicateResult(Boolean isDuplicate);

	void onLoginResult(String id, String password);

	void onError(String error);
}
