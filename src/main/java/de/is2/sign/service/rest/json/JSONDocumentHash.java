/*
 * Carries a single checksum string of a document, with Lombok-generated accessors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONDocumentHash implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Prüfsumme des Dokuments")
	private String hash;

}
