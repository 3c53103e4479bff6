/*
 * Status response for one session that implements JSONResult. It combines the process step and
 * boxed state flags with an error code, a message and an optional stack trace.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class JSONCheckStatusResult implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;
	@DocumentedType("Session-ID der Session")
	private String sessionid;
	@DocumentedType("Der Status in dem sich die Session befindet")
	private String processStep;
	/**
	 * Like the other boxed flags, this stays null until it is set, so a response can leave any
	 * state unspecified.
	 */
	@DocumentedType("Wurde der Prozess vollständig und erfolgreich abgeschlossen? I.e. alles unterschrieben und gelesen und dann Klick auf Beenden. Wird über 'lieber auf Papier lesen' gegangen oder abgebrochen so steht hier false.")
	private Boolean completed;
	@DocumentedType("Ist der Vorgang in externer Bearbeitung?")
	private Boolean extern;
	@DocumentedType("Ist der Vorgang auf einem anderen Gerät offline in Bearbeitung?")
	private Boolean offline;
	@DocumentedType("Ist der Vorgang zur Offlinebearbeitung frei gegeben?")
	private Boolean offlineAvailable;
	@DocumentedType("Hat diese Session Dinge die man ausfüllen kann?")
	private Boolean ausfuellbar;
	@DocumentedType("Fehlercode 0=OK")
	@NotNull
	private Integer error;
	@DocumentedType("Fehlermeldung falls error!=0")
	private String message;
	/**
	 * Null unless it is set, which is meant to happen when an exception occurred.
	 */
	@DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
	private String trace;

}
