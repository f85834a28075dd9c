/*
 * Checked AccountException subtype, with no fields or constructors beyond the default.
 */
package at.g4g.shakeit.exceptions;

public class UserTooYoungException extends AccountException {

}
