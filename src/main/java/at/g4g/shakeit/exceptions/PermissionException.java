package at.g4g.shakeit.exceptions;

/**
 * Superclass for all exceptions related to permission problems with the underlying Android platform.
 */
public class PermissionException extends Exception {
}
