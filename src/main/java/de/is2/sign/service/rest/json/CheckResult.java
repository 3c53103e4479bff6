/*
 * Holds the outcome of one check as an OK or FAIL status plus a message; the constructor turns a
 * boolean into the status, and Lombok adds the getters.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Ergebnis einer einzelnen Pruefung: bestanden (OK) oder nicht (FAIL) und eine Nachricht.
 */
@Data
public class CheckResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CheckStatus status;

	private final String message;

	public CheckResult(boolean ok, String message) {
		this.status = ok ? CheckStatus.OK : CheckStatus.FAIL;
		this.message = message;
	}

}
