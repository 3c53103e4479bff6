/*
 * Request body for pairing: session id and client type must be non-empty, while the existing code,
 * the no-signature flag and the offline prefix are optional.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

/**
 * REST-Objekt, das notwendige Daten zum Pairing comtaining.
 * 
 */
@Data
public class JSONPairingInput implements Serializable {

	private static final long serialVersionUID = 1L;

    @NotEmpty
    @DocumentedType(value = "Session-ID")
    private String sessionid;

	@NotEmpty
	private String clienttype;

    @DocumentedType(value = "existing pairing code for query pairing code info")
    private String code;

    /**
     * Boxed Boolean, so null means the flag was not sent at all.
     */
    @DocumentedType(value = "Pairing ohne Signatur")
    private Boolean isNoSign;

    @DocumentedType(value = "Nur für Offlinemodus benötigt.")
    private String embeddedPrefix;

}
