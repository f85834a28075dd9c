package at.g4g.shakeit.events;

/**
 * Posted on the EventBus when database tables change: the names of the affected tables.
 */
public class StringArrayHolder {

	private final String[] values;

	public StringArrayHolder(String[] values) {
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}
}
