/*
 * Serializable data holder exchanged with the client for one annotation or signature field:
 * position, order on the page, value, flags, edit history and signature payloads. Lombok @Data
 * generates getters, setters, equals, hashCode and toString over all fields, so adding a field
 * changes both equality and the JSON shape.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Annotation bzw. Signaturfeld eines Dokuments, wie es mit dem Client ausgetauscht wird.
 */
@Data
@DocumentedType("Annotation oder Signaturfeld in einem Dokument")
public class JSONAnnotation implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID der Annotation bzw. der Signatur")
	private String id;

	@DocumentedType("Typ, z.B. signature_marker, annotation_marker_text, image")
	private String type;

	@DocumentedType("Position im Dokument")
	private JSONPagePosition position;

	/**
	 * An Integer rather than an int, so it can stay null when no order is given.
	 */
	@DocumentedType("Reihenfolge innerhalb der Seite")
	private Integer posindex;

	@DocumentedType("Text bzw. Wert der Annotation")
	private String text;

	@DocumentedType("Mögliche Werte (Checkbox, Radio, Combo)")
	private String[] possibleValues;

	/**
	 * Primitive booleans here and below default to false, so a request that omits one reads the
	 * same as one that sends false.
	 */
	@DocumentedType("Pflichtfeld")
	private boolean required;

	@DocumentedType("Kann vom Benutzer verschoben werden")
	private boolean moveable;

	@DocumentedType("Ohne Hintergrundfarbe darstellen")
	private boolean transparent;

	@DocumentedType("Rolle des Unterzeichners, z.B. berater oder kunde")
	private String role;

	@DocumentedType("Annotation soll gelöscht werden")
	private boolean deleteit;

	@DocumentedType("Änderungshistorie")
	private List<JSONAnnotationHistory> history;

	@DocumentedType("Bitmap der Signatur als data-URI (PNG, Base64)")
	private String signatureBitmap;

	@DocumentedType("Signaturdaten")
	private JSONSignatureData signatureData;

	@DocumentedType("Verschlüsselte Daten einer Signatur")
	private String signatureDataEncrypted;

	@DocumentedType("Zusatzinfos bezüglich Signatur")
	private JSONSignatureInfo signatureInfo;

}
