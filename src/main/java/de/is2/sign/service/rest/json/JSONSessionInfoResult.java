/*
 * Serializable result object that describes one session: its id and display name, document and
 * signature counts, creation and modification times in several forms, status flags, and an error
 * block. Lombok generates getters for the annotated fields, plus equals, hashCode and toString
 * over all fields, while every setter is written by hand. The error, message and trace accessors
 * override members of JSONResult, so code that handles results through that interface can read and
 * write those three fields without knowing this type. The Bean Validation constraints on
 * sessionid, displayname and error apply only when a validator is run on the object.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class JSONSessionInfoResult implements Serializable, JSONResult {

    /**
     * Fixing the id at 1 keeps streams written before a compatible field change readable after it.
     */
    private static final long serialVersionUID = 1L;

    @Getter
    @NotEmpty
    @DocumentedType("Session-ID der Sessions")
    private String sessionid;

    @Getter
    @NotEmpty
    @DocumentedType("Anzeigename der Session")
    private String displayname;

    /**
     * The counts are Integer wrappers, so null means not set, which is different from zero, and no
     * constraint requires them.
     */
    @Getter
    @DocumentedType("Anzahl der Dokumente in dieser Session")
    private Integer numberOfDocuments;

    @Getter
    @DocumentedType("Anzahl der bereits geleisteten Unterschrifen in dieser Session")
    private Integer numberOfSignatures;

    @Getter
    @DocumentedType("Anzahl der bereits geleisteten Pflicht-Unterschrifen in dieser Session")
    private Integer numberOfSignaturesNeededDone;

    /**
     * Per the descriptions, a session with 3 mandatory and 1 optional signature field gives
     * numberOfSignaturesNeeded 3 and numberOfSignaturesNeededWithOptional 4, while
     * numberOfSignaturesNeededDone counts only finished mandatory ones.
     */
    @Getter
    @DocumentedType("Anzahl der gesamt nötigen Unterschrifen in dieser Session (ohne die optionalen)")
    private Integer numberOfSignaturesNeeded;

    @Getter
    @DocumentedType("Anzahl der gesamt nötigen Unterschrifen in dieser Session (inkl. optionalen)")
    private Integer numberOfSignaturesNeededWithOptional;

    /**
     * setDocids stores the caller's list reference itself, so later changes to that list show up
     * here and in equals and hashCode.
     */
    @Getter
    @DocumentedType("IDs der Dokumente in der Session.")
    private List<String> docids;

    /**
     * Each of the two events is carried in four independent fields (modified, modifiedTime,
     * modifiedTimestamp, modifiedDate and their created counterparts), and nothing here keeps them
     * consistent, so callers must set every form.
     */
    @Getter
    @DocumentedType("Letzte Änderung an der Session. Human readable Format")
    private String modified;

    @Getter
    @DocumentedType("Erzeugungszeitpunkt der Session. Human readable Format")
    private String created;

    @Getter
    @DocumentedType("Letzte Änderung an der Session.")
    private String modifiedTime;

    @Getter
    @DocumentedType("Erzeugungszeitpunkt der Session.")
    private String createdTime;

    @Getter
    @DocumentedType("Letzte Änderung an der Session.")
    private Long modifiedTimestamp;

    @Getter
    @DocumentedType("Erzeugungszeitpunkt der Session.")
    private Long createdTimestamp;

    @Getter
    @DocumentedType("Letzte Änderung an der Session.")
    private String modifiedDate;

    @Getter
    @DocumentedType("Erzeugungszeitpunkt der Session.")
    private String createdDate;

    @Getter
    @DocumentedType("Letzter Prozessschritt")
    private String processStep;

    /**
     * Boolean wrappers allow null as a third state, and Lombok names their getters getCompleted
     * and so on rather than isCompleted.
     */
    @Getter
    @DocumentedType("Abgeschlossen")
    private Boolean completed;

    @Getter
    @DocumentedType("In externer Bearbeitung")
    private Boolean extern;

    @Getter
    @DocumentedType("In Offline Bearbeitung auf einem Gerät")
    private Boolean offline;

    @Getter
    @DocumentedType("Ist der Vorgang zur Offlinebearbeitung frei gegeben?")
    private Boolean offlineAvailable;

    @Getter
    @DocumentedType("Transaktionsnummer")
    private String transaktionsnummer;

    @Getter
    @DocumentedType("User-ID")
    private String user;

    @Getter
    @DocumentedType("SMS-Versand aktiviert")
    private Boolean smsVersandEnabled;

    @Getter
    @DocumentedType("Session Thumbnail Base64 encoded image")
    private String thumbNail;

    @Getter
    @DocumentedType("Vorgang in externe Bearbeitung geben erlaubt")
    private Boolean externEnabled;

    /**
     * Unlike the fields above, error, message and trace have no Lombok annotations; their
     * accessors are written below to meet JSONResult.
     */
    @DocumentedType("Fehlercode 0=OK")
    @NotNull
    private Integer error;

    @DocumentedType("Fehlermeldung falls error!=0")
    private String message;

    @DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
    private String trace;

    /**
     * Each setter only assigns its field, with no validation, trimming or copying.
     */
    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setNumberOfDocuments(Integer numberOfDocuments) {
        this.numberOfDocuments = numberOfDocuments;
    }

    public void setNumberOfSignatures(Integer numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    public void setNumberOfSignaturesNeededDone(Integer numberOfSignaturesNeededDone) {
        this.numberOfSignaturesNeededDone = numberOfSignaturesNeededDone;
    }

    public void setNumberOfSignaturesNeeded(Integer numberOfSignaturesNeeded) {
        this.numberOfSignaturesNeeded = numberOfSignaturesNeeded;
    }

    public void setNumberOfSignaturesNeededWithOptional(Integer numberOfSignaturesNeededWithOptional) {
        this.numberOfSignaturesNeededWithOptional = numberOfSignaturesNeededWithOptional;
    }

    public void setDocids(List<String> docids) {
        this.docids = docids;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTimestamp(Long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setProcessStep(String processStep) {
        this.processStep = processStep;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setExtern(Boolean extern) {
        this.extern = extern;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public void setOfflineAvailable(Boolean offlineAvailable) {
        this.offlineAvailable = offlineAvailable;
    }

    public void setTransaktionsnummer(String transaktionsnummer) {
        this.transaktionsnummer = transaktionsnummer;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setSmsVersandEnabled(Boolean smsVersandEnabled) {
        this.smsVersandEnabled = smsVersandEnabled;
    }

    public void setThumbNail(String thumbNail) {
        this.thumbNail = thumbNail;
    }

    public void setExternEnabled(Boolean externEnabled) {
        this.externEnabled = externEnabled;
    }

    /**
     * Implements the JSONResult accessor, so generic result handling reads the code from here.
     */
    @Override
    public Integer getError() {
        return error;
    }

    @Override
    public void setError(Integer error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTrace() {
        return trace;
    }

    @Override
    public void setTrace(String trace) {
        this.trace = trace;
    }

}
