/*
 * Empty Serializable marker interface that declares no members of its own.
 */
package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;

public interface IInteractionTimestamp extends Serializable {
}
