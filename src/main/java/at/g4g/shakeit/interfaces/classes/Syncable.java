/*
 * Empty marker interface that declares no members.
 */
package at.g4g.shakeit.interfaces.classes;

public interface Syncable {
}
