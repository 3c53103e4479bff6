/*
 * Answer to a waiting client: the notification received, plus session id and Transaktionsnummer,
 * beside the inherited error fields.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONWaitForNotificationResponse extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Nachricht")
	private JSONClientNotification notification;

	@DocumentedType("Session-ID")
	private String sessionid;

	@DocumentedType("Transaktionsnummer")
	private String transaktionsnummer;

}
