/*
 * Checked exception extending Exception directly, declared by the page-numbered date lookups.
 */
package at.g4g.shakeit.exceptions;

public class PageException extends Exception {

}
