package at.g4g.shakeit.callback;

import at.g4g.shakeit.download.ValueCallback;

/**
 * What an activity implements to get the outcome of the account checks (duplicate check, login
 * with a social id) that the account handler reports through a ValueCallback.
 */
public interface ServiceCallback extends ValueCallback {
}
