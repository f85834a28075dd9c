package at.g4g.shakeit.exceptions;

/**
 * Thrown when a message parsed from an on-the-wire representation is of an unknown type
 */
public class UnknownMessageException extends Exception {}
