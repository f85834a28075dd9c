package at.g4g.shakeit.download;

/**
 * Marks a listener of file transfers.
 */
public interface MarkerCallback {
}
