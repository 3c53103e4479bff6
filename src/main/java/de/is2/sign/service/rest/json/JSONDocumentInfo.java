/*
 * Pairs a document id with its display name; JSONSummaryResult lists these for handed-over and
 * closed documents.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONDocumentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Dokument-ID")
	private String id;

	@DocumentedType("Anzeigename des Dokuments")
	private String displayname;

}
