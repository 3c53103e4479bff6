/*
 * Request body for removing a device pairing: only the pairing token must be non-empty, while the
 * user and session ids are optional.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONUnpairInput implements Serializable {

    private static final long serialVersionUID = 1L;

    @DocumentedType("Pairing Token bzw. MobileID welches das Gerät beim Pairing erhalten hat.")
    @NotEmpty
    private String pairingToken;

    @DocumentedType("UserID welches das Gerät beim Pairing erhalten hat.")
    private String userID;

    @DocumentedType("Session ID")
    private String sessionid;
}
