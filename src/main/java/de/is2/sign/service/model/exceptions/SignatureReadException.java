/*
 * The technical text becomes the exception message, while a separate message id, read through
 * getMsgIDForReturn, is carried for the response. The causing exception is optional.
 */
package de.is2.sign.service.model.exceptions;

/**
 * Exception einer Lesefunktion in Zusammenhang mit Signaturobjekten
 *
 */
public class SignatureReadException extends Exception {
	private static final long serialVersionUID = -2333895829152489926L;

	/**
	 * Set only by the constructors; no setter exists.
	 */
	private String msgIDForReturn;

	public SignatureReadException(final String techMsg, final String msgIDForReturn,
			final Exception thrown) {
		super(techMsg, thrown);
		this.msgIDForReturn = msgIDForReturn;
	}

	public SignatureReadException(final String techMsg, final String msgIDForReturn) {
		super(techMsg);
		this.msgIDForReturn = msgIDForReturn;
	}

	public String getMsgIDForReturn() {
		return this.msgIDForReturn;
	}


}
