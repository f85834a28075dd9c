package at.g4g.shakeit.exceptions;

/**
 * Thrown if a user tries to use a phone number for their account that has already been claimed by another user
 */
public class PhonenumberAlreadyInUseException extends AccountException {}
