package at.g4g.shakeit.exceptions;

/**
 * Thrown if the user tries to sync contacts without having given the app permission to read contacts
 */
public class MissingContactsPermissionException extends PermissionException {
}
