/*
 * Checked exception for session storage failures, taking a message and, if available, the
 * underlying exception.
 */
package de.is2.sign.service.model.exceptions;

public class SessionStoreException extends Exception {
	private static final long serialVersionUID = -125424427488634212L;

	public SessionStoreException(final String message, final Exception thrown) {
		super(message, thrown);
	}

	public SessionStoreException(final String message) {
		super(message);
	}
}
