/*
 * Describes one hand-over of a session's documents: whether it happened on closing, which document
 * ids, which e-mail recipients, when, by which channels, and the user's IP address.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * Eine Aushändigung einer Session (Sicht auf Aushaendigung).
 */
@Data
public class JSONDelivery implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Aushändigung beim Abschließen des Vorgangs")
	private boolean abschliesen;

	/**
	 * Sets here and below, so an id or recipient given twice is kept once.
	 */
	@DocumentedType("Ausgehändigte Dokumente")
	private Set<String> docids;

	@DocumentedType("E-Mail Empfänger der Aushändigung")
	private Set<String> email;

	@DocumentedType("Zeitpunkt der Aushändigung")
	private Date timestamp;

	@DocumentedType("Womit ausgehändigt wurde, z.B. E-Mail, Papier, Datei, SMS")
	private Set<String> typen;

	@DocumentedType("IP-Adresse des Benutzers")
	private String userIP;

}
