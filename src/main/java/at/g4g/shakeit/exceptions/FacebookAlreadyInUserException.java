package at.g4g.shakeit.exceptions;

/**
 * Thrown when user tries to link another user's Facebook account to their profile
 */
public class FacebookAlreadyInUserException extends AccountException {}
