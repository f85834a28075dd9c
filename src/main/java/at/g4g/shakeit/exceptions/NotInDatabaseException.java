/*
 * Checked DatabaseException subtype, declared by DAO lookups and by deleteInteraction.
 */
package at.g4g.shakeit.exceptions;

public class NotInDatabaseException extends DatabaseException {

}
