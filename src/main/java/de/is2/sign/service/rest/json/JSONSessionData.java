/*
 * Carries a session's data back to a client. It holds the documents with annotations, display
 * names, a key, a TAN, adviser and version details, a hand-over flag and a send mode. It also
 * holds the error code, message and trace, whose accessors implement JSONResult and sit after
 * toString. equals, hashCode and toString read all fourteen fields through the getters, so any
 * field added must be added to all three.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

/**
 * JSON Daten, die fuer eine Session angefordert werden.
 */
public class JSONSessionData implements Serializable, JSONResult {

    /**
     * Fixed at 1 for Java serialization; serializing an instance also needs the documents
     * collection and its elements to be serializable, which the Collection field type does not
     * guarantee.
     */
    private static final long serialVersionUID = 1L;

    // Liste der Dokumente mit den Annotationen
    @DocumentedType("Liste der Dokumente mit den Annotationen")
    private Collection<JSONDocumentData> documents;

    // Anzeigename der Session
    @DocumentedType("Anzeigename der Session")
    private String displayname;

    // Anzeigename des Kunden
    @DocumentedType("Anzeigename des Kunden")
    private String displaycustomer;

    // Modified Timestamp aus Offline Vorgängen
    @DocumentedType("Modified Timestamp aus Offline Vorgängen")
    private String modifiedTimestamp;

    // RSA public key
    @DocumentedType("RSA public key")
    private String publickey;

    // Transaktionsnummer
    @DocumentedType("Transaktionsnummer")
    private String tan;

    // Ganzer Name des Beraters
    @DocumentedType("Ganzer Name des Beraters")
    private String fullName;

    // Datenbank Version
    @DocumentedType("Datenbank Version")
    private String dbVersion;

    // Anwendungs Version
    @DocumentedType("Anwendungs Version")
    private String version;

    // Wurden die Dokumente bereits ausgehändigt
    @DocumentedType("Wurden die Dokumente bereits ausgehändigt")
    private boolean ausgehaendigtOriginal;

    // Modus für die Versendung
    @DocumentedType("Modus für die Versendung")
    private String mailMode;

    // Fehlercode 0=OK
    @DocumentedType("Fehlercode 0=OK")
    private Integer error;

    // Fehlermeldung falls error!=0
    @DocumentedType("Fehlermeldung falls error!=0")
    private String message;

    // Stack Trace falls Exceptions aufgetreten sind
    @DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
    private String trace;

    /**
     * Returns the stored collection itself, so changes a caller makes to it show in this object
     * and in its equals and hashCode.
     */
    public Collection<JSONDocumentData> getDocuments() {
        return documents;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getDisplaycustomer() {
        return displaycustomer;
    }

    public String getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public String getPublickey() {
        return publickey;
    }

    public String getTan() {
        return tan;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Primitive, so it reads false until set and cannot be null.
     */
    public boolean isAusgehaendigtOriginal() {
        return ausgehaendigtOriginal;
    }

    public String getMailMode() {
        return mailMode;
    }

    /**
     * Stores the reference as given; null is allowed and is treated as equal to another null
     * collection in equals.
     */
    public void setDocuments(Collection<JSONDocumentData> documents) {
        this.documents = documents;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setDisplaycustomer(String displaycustomer) {
        this.displaycustomer = displaycustomer;
    }

    public void setModifiedTimestamp(String modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public void setTan(String tan) {
        this.tan = tan;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAusgehaendigtOriginal(boolean ausgehaendigtOriginal) {
        this.ausgehaendigtOriginal = ausgehaendigtOriginal;
    }

    public void setMailMode(String mailMode) {
        this.mailMode = mailMode;
    }

    /**
     * Compares the fields in declaration order, returning on the first mismatch, with error,
     * message and trace compared last through the JSONResult getters; null equals only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JSONSessionData)) {
            return false;
        }
        JSONSessionData other = (JSONSessionData) o;
        // Lets a subclass that overrides canEqual refuse equality with a plain instance, keeping
        // equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // Uses the collection's own equals: for two Lists the order of documents counts, so the
        // same documents in another order make the objects unequal.
        Object this$documents = getDocuments();
        Object other$documents = other.getDocuments();
        if (this$documents == null ? other$documents != null : !this$documents.equals(other$documents)) {
            return false;
        }
        Object this$displayname = getDisplayname();
        Object other$displayname = other.getDisplayname();
        if (this$displayname == null ? other$displayname != null : !this$displayname.equals(other$displayname)) {
            return false;
        }
        Object this$displaycustomer = getDisplaycustomer();
        Object other$displaycustomer = other.getDisplaycustomer();
        if (this$displaycustomer == null ? other$displaycustomer != null : !this$displaycustomer.equals(other$displaycustomer)) {
            return false;
        }
        Object this$modifiedTimestamp = getModifiedTimestamp();
        Object other$modifiedTimestamp = other.getModifiedTimestamp();
        if (this$modifiedTimestamp == null ? other$modifiedTimestamp != null : !this$modifiedTimestamp.equals(other$modifiedTimestamp)) {
            return false;
        }
        Object this$publickey = getPublickey();
        Object other$publickey = other.getPublickey();
        if (this$publickey == null ? other$publickey != null : !this$publickey.equals(other$publickey)) {
            return false;
        }
        Object this$tan = getTan();
        Object other$tan = other.getTan();
        if (this$tan == null ? other$tan != null : !this$tan.equals(other$tan)) {
            return false;
        }
        Object this$fullName = getFullName();
        Object other$fullName = other.getFullName();
        if (this$fullName == null ? other$fullName != null : !this$fullName.equals(other$fullName)) {
            return false;
        }
        Object this$dbVersion = getDbVersion();
        Object other$dbVersion = other.getDbVersion();
        if (this$dbVersion == null ? other$dbVersion != null : !this$dbVersion.equals(other$dbVersion)) {
            return false;
        }
        Object this$version = getVersion();
        Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) {
            return false;
        }
        // The flag is primitive and compared with !=.
        if (isAusgehaendigtOriginal() != other.isAusgehaendigtOriginal()) {
            return false;
        }
        Object this$mailMode = getMailMode();
        Object other$mailMode = other.getMailMode();
        if (this$mailMode == null ? other$mailMode != null : !this$mailMode.equals(other$mailMode)) {
            return false;
        }
        // The field is an Integer, so an unset error (null) is not equal to an explicit 0.
        Object this$error = getError();
        Object other$error = other.getError();
        if (this$error == null ? other$error != null : !this$error.equals(other$error)) {
            return false;
        }
        Object this$message = getMessage();
        Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) {
            return false;
        }
        Object this$trace = getTrace();
        Object other$trace = other.getTrace();
        if (this$trace == null ? other$trace != null : !this$trace.equals(other$trace)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JSONSessionData;
    }

    /**
     * Uses the same fold as the request classes: start at 1, then result * 59 + hash per field,
     * with null as 0, true as 79 and false as 97. For a List or Set the documents hash walks every
     * element, so the cost grows with the number of documents.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $documents = getDocuments();
        result = result * PRIME + ($documents == null ? 0 : $documents.hashCode());
        Object $displayname = getDisplayname();
        result = result * PRIME + ($displayname == null ? 0 : $displayname.hashCode());
        Object $displaycustomer = getDisplaycustomer();
        result = result * PRIME + ($displaycustomer == null ? 0 : $displaycustomer.hashCode());
        Object $modifiedTimestamp = getModifiedTimestamp();
        result = result * PRIME + ($modifiedTimestamp == null ? 0 : $modifiedTimestamp.hashCode());
        Object $publickey = getPublickey();
        result = result * PRIME + ($publickey == null ? 0 : $publickey.hashCode());
        Object $tan = getTan();
        result = result * PRIME + ($tan == null ? 0 : $tan.hashCode());
        Object $fullName = getFullName();
        result = result * PRIME + ($fullName == null ? 0 : $fullName.hashCode());
        Object $dbVersion = getDbVersion();
        result = result * PRIME + ($dbVersion == null ? 0 : $dbVersion.hashCode());
        Object $version = getVersion();
        result = result * PRIME + ($version == null ? 0 : $version.hashCode());
        result = result * PRIME + (isAusgehaendigtOriginal() ? 79 : 97);
        Object $mailMode = getMailMode();
        result = result * PRIME + ($mailMode == null ? 0 : $mailMode.hashCode());
        Object $error = getError();
        result = result * PRIME + ($error == null ? 0 : $error.hashCode());
        Object $message = getMessage();
        result = result * PRIME + ($message == null ? 0 : $message.hashCode());
        Object $trace = getTrace();
        result = result * PRIME + ($trace == null ? 0 : $trace.hashCode());
        return result;
    }

    /**
     * Includes the whole documents collection, the public key, the TAN and the full trace text, so
     * the output grows with the document count and the trace length.
     */
    @Override
    public String toString() {
        return "JSONSessionData(documents=" + getDocuments() + ", displayname=" + getDisplayname() + ", displaycustomer=" + getDisplaycustomer() + ", modifiedTimestamp=" + getModifiedTimestamp() + ", publickey=" + getPublickey() + ", tan=" + getTan() + ", fullName=" + getFullName() + ", dbVersion=" + getDbVersion() + ", version=" + getVersion() + ", ausgehaendigtOriginal=" + isAusgehaendigtOriginal() + ", mailMode=" + getMailMode() + ", error=" + getError() + ", message=" + getMessage() + ", trace=" + getTrace() + ")";
    }

    /**
     * Implements JSONResult; returns null, not 0, until setError is called.
     */
    @Override
    public Integer getError() {
        return error;
    }

    @Override
    public void setError(Integer error) {
        this.error = error;
    }

    /**
     * Null unless setMessage has been called.
     */
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the trace text as stored; null unless setTrace has been called.
     */
    @Override
    public String getTrace() {
        return trace;
    }

    /**
     * Stores the text as given with no length limit, and toString prints it in full.
     */
    @Override
    public void setTrace(String trace) {
        this.trace = trace;
    }

 
}
