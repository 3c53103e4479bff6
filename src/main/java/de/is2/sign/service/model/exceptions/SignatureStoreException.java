/*
 * Checked exception for signature storage failures, holding a message and optionally the causing
 * exception.
 */
package de.is2.sign.service.model.exceptions;

public class SignatureStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignatureStoreException(final String msg) {
		super(msg);
	}

	public SignatureStoreException(final String message, final Exception thrown) {
		super(message, thrown);
	}
}
