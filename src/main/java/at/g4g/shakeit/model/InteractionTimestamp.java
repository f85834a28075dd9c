/*
 * Records which id pair created an interaction and when it happened. Both fields start from
 * presence defaults. The one-argument constructor sets the pair and stamps the current time, and
 * the two-argument constructor then overwrites that stamp.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IInteractionTimestamp;

import java.util.Date;

public class InteractionTimestamp implements IInteractionTimestamp {
    private IIdPair creatorIds = Defaults.PresenceDefaults.defaultIdPair();
    private Date timestamp = Defaults.PresenceDefaults.defaultDate();

    public InteractionTimestamp() {
    }

    public InteractionTimestamp(IIdPair otherInteraction) {
        this();
        this.creatorIds = otherInteraction;
        this.timestamp = new Date();
    }

    public InteractionTimestamp(IIdPair otherInteraction, Date timestamp) {
        this(otherInteraction);
        this.timestamp = timestamp;
    }
}
