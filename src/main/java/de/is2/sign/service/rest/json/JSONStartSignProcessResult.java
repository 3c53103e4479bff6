/*
 * Response returned after a signing process starts, exposed through the JSONResult interface;
 * Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class JSONStartSignProcessResult implements Serializable,JSONResult {

	private static final long serialVersionUID = 1L;
	
	@NotNull
	@DocumentedType("Type des Clients. smartphone oder pc")
	private String clienttype;

	/**
	 * Unconstrained, so it may be null.
	 */
	@DocumentedType("Signatur-ID")
	private String signatureid;
	
	@DocumentedType("ID der Nachricht")
	private String notificationid;

	@DocumentedType("Nachricht")
	private String notification;
	
	@DocumentedType("Fehlercode 0=OK")
	@NotNull
	private Integer error;
	
	@DocumentedType("Fehlermeldung falls error!=0")
	private String message;

	@DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
	private String trace;
	
}
