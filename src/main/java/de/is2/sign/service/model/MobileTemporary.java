/*
 * In-memory bean for a pairing bound to one session. Lombok generates all getters and setters
 * except the getter of validUntil, so callers test validity through isExpired.
 */
package de.is2.sign.service.model;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A device paired to one session only. Not persisted: TemporaryMobileStore keeps it in memory
 * until validUntil has passed.
 */
@Getter
@Setter
public class MobileTemporary {

	/** The secure pairing token the device uses. */
	private String id;

	private String sessionID;

	private String userID;

	private String deviceID;

	private String displayName;

	private String phoneNumber;

	private Boolean applos;

	private Date initalCreation;

	private Date lastUsed;

	private String springSessionID;

	/** true when the device belongs to the customer, false for the advisor. */
	private boolean zuordnungKunde;

	/** End of validity in epoch milliseconds. */
	@Getter (AccessLevel.NONE)
	private long validUntil;

	/**
	 * Expired from validUntil on: the pairing is valid only while the current time is before it.
	 */
	public boolean isExpired() {
		// Example: with validUntil 1000 the pairing is expired at a current time of 1000 ms and
		// later, and valid at 999.
		return new Date().getTime() >= validUntil;
	}

}
