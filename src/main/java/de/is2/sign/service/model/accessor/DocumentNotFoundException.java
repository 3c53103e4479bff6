/*
 * Resource-not-found exception for a missing document, with a fixed message.
 */
package de.is2.sign.service.model.accessor;

public class DocumentNotFoundException extends RessourceNotFoundException {

	private static final long serialVersionUID = 1L;

	public DocumentNotFoundException() {
		super("Dokument not found");
	}

}
