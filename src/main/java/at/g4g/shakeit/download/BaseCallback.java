package at.g4g.shakeit.download;

/**
 * Common type of the listeners kept in the ItemRegistry.
 */
public interface BaseCallback {
}
