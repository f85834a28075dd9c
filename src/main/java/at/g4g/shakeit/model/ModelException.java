/*
 * Exception thrown by model setters and constructors, such as Message's, when a value fails
 * validation, with an optional detail message.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.ShakeItException;

public class ModelException extends ShakeItException {
	
	private static final long serialVersionUID = -3923261467794194849L;

	public ModelException() {
	}

	public ModelException(String detailMessage) {
		super(detailMessage);
	}

}
