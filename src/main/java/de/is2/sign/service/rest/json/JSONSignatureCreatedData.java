/*
 * Carries the response data for a newly created signature: how it was performed, the server time,
 * the signed document's name and checksum, the signer and role, and signature counts for the
 * session, the role and the signer.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class JSONSignatureCreatedData implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    @DocumentedType("Durchführungsweg der Signatur")
    private String signaturDurchfuehrungsweg;
    @NotNull
    @DocumentedType("Zeitstempel des Servers.")
    private String serverTimestamp;
    @NotNull
    @DocumentedType("Name des Dokuments.")
    private String dokumentName;
    @NotNull
    @DocumentedType("Prüfsumme des Dokuments.")
    private String dokumentChecksum;

    @NotNull
    @DocumentedType("Die ID des Nutzers, der die Unterschrift geleistet hat.")
    private String signer;
    @DocumentedType("Die ID der Rolle, die die Unterschrift zu leisten hat.")
    private String role;
    @DocumentedType("Anzeigename der Rolle, die die Unterschrift zu leisten hat.")
    private String displayname;

    @NotNull
    @DocumentedType("Die Anzahl der zu leistenden und bereits geleisteten Unterschriften in der gesamten Session.")
    private JSONSignatureStatus signatureStatusSession = new JSONSignatureStatus();
    @NotNull
    @DocumentedType("Die Anzahl der zu leistenden und bereits geleisteten Unterschriften der Rolle (Feld 'role').")
    private JSONSignatureStatus signatureStatusRole = new JSONSignatureStatus();
    @NotNull
    @DocumentedType("Die Anzahl der zu leistenden und bereits geleisteten Unterschriften des Unterschreibenden (Feld 'signer').")
    private JSONSignatureStatus signatureStatusExternalSigner = new JSONSignatureStatus();

}
