/*
 * Carries the pairing token and user ID that a device sends to have its pairing checked. Lombok's
 * @Data generates accessors, equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * * Input Objekt fuer das überprufen eines
 * Pairing-Tokens.
 *
 */
@Data
public class JSONCheckTokenInput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Bean Validation rejects a null or empty value here once the object is validated.
     */
    @NotEmpty
    @DocumentedType("Pairing Token welches das Gerät beim Pairing erhalten hat.")
    private String pairingToken;

    @NotEmpty
    @DocumentedType("UserID welches das Gerät beim Pairing erhalten hat.")
    private String userID;

}
