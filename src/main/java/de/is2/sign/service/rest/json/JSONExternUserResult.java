/*
 * Response describing an external user's access: the inherited error fields plus recipient
 * address, password, token, access link and a message to show the user.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONExternUserResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Empfänger (E-Mail-Adresse) des externen Users")
	private String externUser;

	@DocumentedType("Passwort des externen Users")
	private String password;

	@DocumentedType("Token des externen Users")
	private String token;

	@DocumentedType("Link für den externen Zugriff")
	private String externAccessLink;

	@DocumentedType("Nachricht für den Benutzer")
	private String usermessage;

}
