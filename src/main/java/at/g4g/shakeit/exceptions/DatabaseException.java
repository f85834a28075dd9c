package at.g4g.shakeit.exceptions;

/**
 * Superclass for all exceptions connected to local database errors
 */
public class DatabaseException extends Exception {
}
