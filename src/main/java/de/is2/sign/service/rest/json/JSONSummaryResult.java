/*
 * Summarises a session for the client: its deliveries, plus two lists of JSONDocumentInfo for
 * handed-over and for closed documents.
 */
package de.is2.sign.service.rest.json;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Zusammenfassung einer Session: Aushändigungen und ausgehändigte bzw. abgeschlossene Dokumente.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONSummaryResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * A Set whose members compare by all their fields through Lombok's equals, so two identical
	 * deliveries collapse into one.
	 */
	@DocumentedType("Aushändigungen der Session")
	private Set<JSONDelivery> ausgehaendigt;

	@DocumentedType("Ausgehändigte Dokumente")
	private List<JSONDocumentInfo> documentsAusgehaendigt;

	@DocumentedType("Abgeschlossene Dokumente")
	private List<JSONDocumentInfo> documentsAbgeschlossen;

}
