/*
 * Checked exception with a message and, optionally, the exception that caused it.
 */
package de.is2.sign.service.model.accessor;

/**
 * Checked base of the not-found cases (session, document, ...).
 */
public class RessourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public RessourceNotFoundException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the stack trace also shows the failure underneath.
	 */
	public RessourceNotFoundException(String message, Exception cause) {
		super(message, cause);
	}

}
