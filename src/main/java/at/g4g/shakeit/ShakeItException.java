package at.g4g.shakeit;

/**
 * Base of the app's own checked exceptions.
 */
public class ShakeItException extends Exception {

	private static final long serialVersionUID = 4208151922620512353L;

	public ShakeItException() {
	}

	public ShakeItException(String detailMessage) {
		super(detailMessage);
	}
}
