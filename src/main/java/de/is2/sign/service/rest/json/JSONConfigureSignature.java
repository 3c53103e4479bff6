/*
 * Client-supplied configuration of one signature: its id, display name, signer role, position,
 * order and whether it must be signed.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Konfiguration einer Signatur in einem Dokument; wird per Dozer auf SignatureConfig abgebildet.
 */
@Data
@DocumentedType("Konfigurationsinformation für eine einzelne Signatur")
public class JSONConfigureSignature implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Signatur-ID, eindeutig innerhalb des Dokuments")
	private String id;

	/**
	 * An empty value falls back to the role as the display name.
	 */
	@DocumentedType("Anzeigename der Signatur. Leer: die Rolle wird verwendet.")
	private String displayname;

	@DocumentedType("Rolle des Unterzeichners")
	private String role;

	@DocumentedType("Position der Signatur im Dokument")
	private JSONPagePosition position;

	@DocumentedType("Reihenfolge der Signatur. Leer: Reihenfolge der Angabe.")
	private Integer posindex;

	/**
	 * A Boolean rather than a boolean, so an omitted value stays null instead of turning into
	 * false.
	 */
	@DocumentedType("Pflicht-Signatur")
	private Boolean required;

}
