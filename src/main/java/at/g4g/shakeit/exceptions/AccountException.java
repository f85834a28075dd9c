package at.g4g.shakeit.exceptions;

/**
 * Superclass for all exceptions connected to managing a user account (login data, personal information)
 */
public class AccountException extends Exception {
}
