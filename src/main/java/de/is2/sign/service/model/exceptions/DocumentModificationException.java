/*
 * Checked exception for a refused document change that carries a TYPE reason, so callers can tell
 * an already signed document from already existing meta information. It can be built with or
 * without a cause.
 */
package de.is2.sign.service.model.exceptions;

public class DocumentModificationException extends Exception {
	private static final long serialVersionUID = -125424427488634212L;

	private TYPE type;

	public DocumentModificationException(final TYPE reason, final String message, final Exception thrown) {
		super(message, thrown);
		type = reason;
	}

	public DocumentModificationException(final TYPE reason, final String message) {
		super(message);
		type = reason;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(final TYPE type) {
		this.type = type;
	}

	public static enum TYPE {
		ALREADY_SIGNED, METAINFO_ALREADY_EXISTS
	}
}
