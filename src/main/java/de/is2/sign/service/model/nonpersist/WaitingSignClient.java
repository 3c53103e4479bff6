/*
 * Holds a waiting client's type, pairing token and timestamp.
 */
package de.is2.sign.service.model.nonpersist;

import de.is2.sign.service.Log;

public class WaitingSignClient {
	private String clienttype;
	private String pairingToken;
	/**
	 * SmartphoneNotificationCleanup removes the client once this value, in epoch milliseconds, is
	 * earlier than the current time.
	 */
	private long timestamp;
	
	public WaitingSignClient(String clienttype, String pairingToken, long timestamp) {
		Log.jlog.debug("New SignClient Registered");
		this.clienttype = clienttype;
		this.pairingToken = pairingToken;
		this.timestamp = timestamp;
	}
	
	public String getClienttype() {
		return clienttype;
	}
	
	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}
	
	public String getPairingToken() {
		return pairingToken;
	}
	
	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Moving the timestamp later keeps the client past the next cleanup run.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
