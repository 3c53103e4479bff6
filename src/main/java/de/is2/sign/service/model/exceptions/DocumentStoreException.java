/*
 * Checked exception for document storage failures, built from a message alone or with its cause.
 */
package de.is2.sign.service.model.exceptions;

public class DocumentStoreException extends Exception {
	private static final long serialVersionUID = -125424427488634212L;

	public DocumentStoreException(final String message, final Exception thrown) {
		super(message, thrown);
	}

	public DocumentStoreException(final String message) {
		super(message);
	}
}
