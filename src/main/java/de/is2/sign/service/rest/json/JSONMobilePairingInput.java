/*
 * Request body for pairing a mobile device. Only the pairing code is marked required. Name, phone
 * number, device ID and the two flags are optional extras. Lombok's @Data supplies the accessors,
 * equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * JSON POJO für Mobiles Pairing Input
 */

@Data
public class JSONMobilePairingInput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Pairing Code")
	private String pairingCode;
	
	@DocumentedType("Name des Gerätes (optional)")
	private String deviceDisplayName;
	
	@DocumentedType("Telefonnummer des Gerätes (optional)")
	private String devicePhoneNumber;

	@DocumentedType("Device ID (IMEI) des Geräts (optional)")
	private String deviceID;

	/**
	 * These are Boolean, not boolean, so "not sent" stays null instead of becoming false. NON_NULL
	 * then leaves the key out of the serialized JSON.
	 */
	@DocumentedType("Ist das Device Applos verbunden")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean isApplos;
	
	@DocumentedType("Wird ohne anschließender Signatur gepaired?")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean isNoSign;
	
}
