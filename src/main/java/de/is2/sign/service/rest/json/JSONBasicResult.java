/*
 * Base result with an error code, a message and an optional stack trace; most response classes
 * extend it, add their own fields and inherit these three.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Einfaches Ergebnis mit Fehlercode und Nachricht; Basisklasse der meisten Ergebnis-Objekte.
 */
@Data
public class JSONBasicResult implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Fehlercode 0=OK")
	@NotNull
	private Integer error;

	@DocumentedType("Fehlermeldung falls error!=0")
	private String message;

	@DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
	private String trace;

}
