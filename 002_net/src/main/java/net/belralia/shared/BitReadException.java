package net.belralia.shared;

import net.belralia.client.SlotStack;

/**
 * Exception carrying an error code, thrown among others when bits are read
 * beyond the data or in invalid amounts
 */
public final class BitReadException extends Exception {
	/**
	 * Generic error code if no specific code is available
	 */
	public static final int EC_GENERIC = -1;

	/**
	 * Error code indicating that the end of the message was reached
	 */
	public static final int EC_EOF = -3;

	/**
	 * Error code indicating that the amount of bits is too many for the type to
	 * read
	 */
	public static final int EC_TOO_MANY_BITS = -2;

	/**
	 * Error code indicating that an invalid type usage
	 */
	public static final int EC_TYPE_MISMATCH = -4;

	private int code;
	private String message;

	/**
	 * Bit read exception initialized with a code of {@link #EC_GENERIC}
	 */
	public BitReadException() {
		this(EC_GENERIC);
	}

	/**
	 * Bit read exception initialized with the specified code
	 * 
	 * @param code
	 *            the error code
	 */
	public BitReadException(int code) {
		this(code, null);
	}

	/**
	 * Bit read exception initialized with the specified code and a message.
	 * 
	 * @param code
	 *            the error code
	 * @param message
	 *            the message
	 */
	public BitReadException(int code, String message) {
		// The message is kept in its own field, which getMessage returns, so setMessage can still
		// change it after construction.
		super((String) null);
		this.code = code;
		this.message = message;
	}

	/**
	 * Returns the error code of this exception
	 * 
	 * @return the error code
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public final void setCode(int code) {
		this.code = code;
	}

	/**
	 * @return the message
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public final void setMessage(String message) {
		this.message = message;
	}

	public final boolean isRetryable() {
		// Codes -1 to -98, -100 to -198 and -300 to -398 are always retryable, so all four EC_
		// constants are. Any other code defers to SlotStack.isRetryableCode, except -207, which
		// never is.
		if (((this.code < 0) && (this.code > -99)) || ((this.code <= -300) && (this.code > -399))
				|| ((this.code <= -100) && (this.code > -199))) {
			return true;
		}
		return SlotStack.isRetryableCode(this.code) && (this.code != -207);
	}
}
