/*
 * Unchecked exception carrying an integer code, -1 when none is given, and an optional message
 * kept outside the superclass, which is given null.
 */
package net.belralia.shared;

public final class ProtocolException extends RuntimeException {

	private int code;
	private String message;

	public ProtocolException() {
		this(-1, null);
	}

	public ProtocolException(int code) {
		this(code, null);
	}

	public ProtocolException(int code, String message) {
		super((String) null);
		this.code = code;
		this.message = message;
	}

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	/**
	 * Returns the stored message, null unless one was set.
	 */
	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

}
