/*
 * Status of one signature field in a document: its field ID, role and display name, the owning
 * document, whether it is signed or mandatory, and when and with what quickinfo it was signed.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONSignatureFieldStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    @DocumentedType(value = "Feld ID des Signaturfeldes", since = "3.1.2")
    private String fieldID;
    @DocumentedType(value = "Rolle (Quickinfo) des Feldes", since = "3.1.2")
    private String role;
    @DocumentedType(value = "Anzeigeinfo für die Rolle des Feldes", since = "3.4.0")
    private String displayname;
    @DocumentedType(value = "DocumentID des Doukents mit diesem Feld", since = "3.1.2")
    private String documentID;
    /**
     * signed and mandatory are primitive booleans, so unlike the String fields they default to
     * false and are never null.
     */
    @DocumentedType(value = "Feld bereits signiert?", since = "3.1.2")
    private boolean signed;
    @DocumentedType(value = "Pflichtfeld?", since = "3.1.2")
    private boolean mandatory;
    @DocumentedType(value = "Zeitpunkt der Unterschrift", since = "3.4.0")
    private String signTimestamp;
    @DocumentedType(value = "Quickinfo der Signatur", since = "3.4.0")
    private String quickinfo;


}
