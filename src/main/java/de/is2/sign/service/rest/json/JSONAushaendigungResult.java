/*
 * Result payload for one document handout, on top of the fields inherited from JSONBasicResult. It
 * records whether the handout happened on closing, the recipients, the handed-out document ids,
 * the channels used and the timestamps.
 */
package de.is2.sign.service.rest.json;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates accessors, toString, equals and hashCode. callSuper = true makes equality also
 * compare the inherited JSONBasicResult state, so results with equal own fields but different base
 * fields are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONAushaendigungResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;
	@DocumentedType("Gibt an, ob es sich um eine Aushändigung handelt, die beim Abschließen des Vorgangs stattfand.")
	private boolean abschliesen;
	/**
	 * Each collection starts as an empty HashSet, so duplicate entries collapse and insertion
	 * order is not kept. It is null only if a setter stores null.
	 */
	@DocumentedType("Gibt die E-Mail Empfänger der Aushändigung aus.")
	private Collection<String> email = new HashSet<String>();
	@DocumentedType("Gibt die SMS Empfänger der Aushändigung aus.")
	private Collection<String> sms = new HashSet<String>();
	@DocumentedType("Gibt die ausgehändigten Dokumente zurück.")
	private Collection<String> docids = new HashSet<String>();
	@DocumentedType("Gibt zurück, womit ausgehändigt wurde. Ausprägungen sind z.B. E-Mail, Papier, Datei, SMS.")
	private Collection<String> typen = new HashSet<String>();
	@DocumentedType("Zeitpunkt der Aushändigung.")
	private Date timestamp;

	/**
	 * Has no initializer, so it stays null until a setter stores the confirmation time.
	 */
	@DocumentedType("Gibt den Zeitpunkt der Bestätigung der Aushändigung an, falls es sich um einen Aushändigungsworkflow mit Bestätigung handelt. (Empfänger Quittiert Erhalt der Dokumente durch Link in Aushändigungsmail)")
	private Date bestaetigtTimestamp;

}
