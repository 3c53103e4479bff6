/*
 * Describes how one document is configured: its ID and display name, preset signatures, reading
 * requirement, PDF passwords and editing or deletion permissions. The class-level NON_NULL setting
 * makes Jackson leave null fields out when it writes this object.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Konfigurationsinformation für ein einzelnes Dokument.
 *
 */
@DocumentedType("Konfigurationsinformation für ein einzelnes Dokument")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class JSONConfigureDocument implements Serializable  {
    
    private static final long serialVersionUID = 1L;

    /**
     * Must be non-null and non-empty when validation runs.
     */
    @NotEmpty
    @DocumentedType("Dokument-ID, um dies später zu referenzieren. Leer um automatisch eine UUID erzeugt zu bekommen.")
    private String id;

    @NotEmpty
    @DocumentedType("Anzeigename des Dokuments in der GUI, Emails, etc. Es ist über Anwendungs-Properties konfigurierbar ob und wann dieser verwendet wird.")
    private String displayname;
    
    /**
     * A null collection is left out of JSON output because of the NON_NULL setting.
     */
    @DocumentedType("Die vorkonfigurierten Signaturen in diesem Dokument. Bei Dokumenten mit BiPro Signaturfeldern dies leer lassen.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Collection<JSONConfigureSignature> signatures;

    /**
     * This primitive flag reads as false when absent from input JSON, and it is always written
     * because it is never null.
     */
    @DocumentedType("Dokument muss gelesen werden.")
    private boolean mustberead;

    @DocumentedType("Pflicht-Dokument Text für GUI.")
    private String mustbereadText;

    /**
     * Deprecated, yet still read and written like any other primitive field.
     */
    @Deprecated
    @DocumentedType("Gibt an, ob Dokument unterschrieben werden muss. Optional. Default-Wert ist false.")
    private boolean mustbesigned;

    /**
     * Password fields are plain strings and are left out of output when null.
     */
    @DocumentedType("User Password der PDF-Datei falls vorhanden.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cryptUserPassword;

    @DocumentedType("Owner Password der PDF-Datei falls vorhanden.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cryptOwnerPassword;

    @DocumentedType("Sonstige Informationen zum Dokument.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String additionalInfo;

    @DocumentedType("Owner Password zum Öffnen des Dokuments.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ownerPasswordForReading;

    /**
     * The Boolean wrapper allows a third state, null, so an unset value can be told apart from
     * false and is left out of output.
     */
    @DocumentedType("Gibt an, ob Dokument über den PDF-Editor verändert werden darf. Optional. Default-Wert ist true.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean allowFormEditing;

    /**
     * Same wrapper pattern as above: null means the value was not specified.
     */
    @DocumentedType("Dokument kann durch Benutzer gelöscht werden.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean maybedeletedbyuser;

}
