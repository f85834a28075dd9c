/*
 * Checked DatabaseException subtype, declared by DAO insert, create and update methods.
 */
package at.g4g.shakeit.exceptions;

public class InsertException extends DatabaseException {

}
