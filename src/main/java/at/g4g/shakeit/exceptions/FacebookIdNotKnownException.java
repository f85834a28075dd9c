package at.g4g.shakeit.exceptions;

/**
 * Thrown when user tries to use Facebook-only login but a Facebook ID is not known for them
 */
public class FacebookIdNotKnownException extends AccountException {}
