/*
 * Request of a client waiting for a notification from its counterpart: session id and client type
 * must be non-empty under bean validation, while the user, pairing token and device flags are
 * optional.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

/**
 * Anfrage eines Clients, der auf eine Benachrichtigung der Gegenstelle wartet.
 */
@Data
public class JSONWaitForNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;

	@NotEmpty
	@DocumentedType("Type des Clients. smartphone, smartphonekunde, upad oder pc")
	private String clienttype;

	/** heißt wie in JSONStoreSignature, damit der SessionAccessVoter den User liest */
	@DocumentedType("UserID welches das Gerät beim Pairing erhalten hat. Optional.")
	private String user;

	@DocumentedType("Pairing Token")
	private String pairingToken;

	@DocumentedType("Ist bereits ein Smartphone registriert?")
	private Boolean smartphoneregistered;

	@DocumentedType("Neues Gerät?")
	private Boolean newDevice;

	/**
	 * Exposes the user field under the name userID as well; it reads and writes the same value as
	 * Lombok's getUser and setUser.
	 */
	public String getUserID() {
		return user;
	}

	public void setUserID(String userID) {
		this.user = userID;
	}
}
