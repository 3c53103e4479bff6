/*
 * Mutable notification record with Lombok-generated accessors, equals, hashCode and toString.
 */
package de.is2.sign.service.model.nonpersist;

import lombok.Data;

@Data
public class ClientNotification {
	private String clienttype;
	private String notification;
	private String notificationid;
	private String userid;
	private String pairingToken;
	private boolean ready = false;

	/**
	 * Every field stays null and ready stays false.
	 */
	public ClientNotification() {
		clienttype = null;
	}

	public ClientNotification(String clienttype, String notificationid,
			String userid, String pairingtokens) {
		this.clienttype = clienttype;
		this.notificationid = notificationid;
		this.userid = userid;
		this.pairingToken = pairingtokens;
	}

	/**
	 * Leaves pairingToken null, so a later match that asks for a specific token fails.
	 */
	public ClientNotification(String clienttype, String notificationid,
			String userid) {
		this.clienttype = clienttype;
		this.notificationid = notificationid;
		this.userid = userid;
	}

	/**
	 * clienttype is required, while a null userID or pairingToken acts as a wildcard; for example,
	 * matches("x", null, null) is true for any notification of type "x".
	 */
	public boolean matches(String clienttype, String userID, String pairingToken) {
		return clienttype != null && clienttype.equals(this.clienttype) &&
				(userID == null || userID.equals(userid)) &&
				(pairingToken == null || pairingToken.equals(this.pairingToken)); 
	}
}
