/*
 * Extends the basic result with the hotspot's status and password, both plain strings passed on to
 * the client.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Antwort des Hotspot-Dienstes, wird so an den Client weitergegeben.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONHotspotResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Status des Hotspots")
	private String status;

	@DocumentedType("Passwort des Hotspots")
	private String password;

}
