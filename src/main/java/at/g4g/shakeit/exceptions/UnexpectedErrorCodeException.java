/*
 * Checked exception extending Exception directly, with no fields or constructors of its own.
 */
package at.g4g.shakeit.exceptions;

public class UnexpectedErrorCodeException extends Exception {
}
