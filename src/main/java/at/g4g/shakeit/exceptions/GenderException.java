/*
 * Checked AccountException subtype with no fields or constructors of its own.
 */
package at.g4g.shakeit.exceptions;

public class GenderException extends AccountException {

}
