package at.g4g.shakeit.exceptions;

/**
 * Thrown when an operation receives lists whose size does not match
 */
public class UnevenListSizeException extends Exception {
}
