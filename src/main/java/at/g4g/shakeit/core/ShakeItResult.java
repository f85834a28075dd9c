package at.g4g.shakeit.core;

/**
 * Outcome of a server call that sends something: success, and the protocol error code the server
 * answered with (0 when there is none).
 */
public class ShakeItResult {

	private final boolean success;
	private int protocolErrorCode = 0;

	public ShakeItResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getProtocolErrorCode() {
		return protocolErrorCode;
	}

	public void setProtocolErrorCode(int protocolErrorCode) {
		this.protocolErrorCode = protocolErrorCode;
	}
}
