/*
 * Result of starting the photo process: the client type, smartphone or pc, and the id of the
 * notification.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONStartFotoProcessResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Type des Clients. smartphone oder pc")
	private String clienttype;

	@DocumentedType("ID der Nachricht")
	private String notificationid;

}
