/*
 * One paired mobile phone: its id, display name, phone number and device id.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Ein gepairtes Mobiltelefon.
 */
@Data
public class JSONPairedMobileResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID des Geräts")
	private String id;

	@DocumentedType("Anzeigename des Geräts")
	private String displayName;

	@DocumentedType("Telefonnummer")
	private String phoneNumber;

	@DocumentedType("Geräte-ID")
	private String deviceID;

	/**
	 * The last-use and creation times are held as plain strings, not as dates, so no date parsing
	 * or formatting happens in this class.
	 */
	@DocumentedType("Letzte Nutzung")
	private String lastUsed;

	@DocumentedType("Erstmalige Anlage")
	private String initalCreation;

}
