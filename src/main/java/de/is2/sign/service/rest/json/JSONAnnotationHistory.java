/*
 * One change record of an annotation: the value that was set, who set it and when; JSONAnnotation
 * keeps a list of these as its history.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Eintrag der Aenderungshistorie einer Annotation (Gegenstueck zu AnnotationHistory).
 */
@Data
public class JSONAnnotationHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Wert der Annotation")
	private String value;

	@DocumentedType("User, der die Änderung vorgenommen hat")
	private String user;

	@DocumentedType("Zeitpunkt der Änderung")
	private Date time;

}
