package at.g4g.shakeit.messages;

/**
 * Common type of the listeners kept by the message listener registry.
 */
public interface MessageMarker {
}
