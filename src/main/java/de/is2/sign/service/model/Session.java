package de.is2.sign.service.model;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.ProductStoreException;
import de.is2.sign.service.model.nonpersist.ClientNotification;
import de.is2.sign.service.model.nonpersist.WaitingSignClient;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This is the Session (the main entity to identify a Customer Session)
 * It holds all the info for a single Session definition
 *
 */
@Entity(name = "sessionstable")
@Component
@Scope("prototype")
public class Session {

    /**
     * Generated database key, separate from the business id that equals and hashCode use.
     */
    @Id
    @GeneratedValue
    private Long dbid;

    /**
     * Not persisted, so an instance loaded from the database has no value here until the setter is
     * called. isExpired, expire and getExpirationURL dereference it without a null check.
     */
    @Transient
    private transient ISessionConfigImmutable sessionConfigImmutable;

    //todo check if this is properly mapped
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private SessionConfigMutable sessionConfigMutable;

    /**
     * Cascades like the mutable config, so it is saved and removed together with the session row.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private InitialSessionConfiguration initalSessionConfiguration;

    /**
     * Business identifier, unique and non-null in the table. equals and hashCode read it directly,
     * so it must be set before the session is put into any hash-based collection or compared.
     */
    @Column(unique = true, nullable = false)
    private String id;

    /**
     * Column length and bean validation share the same 10000-character limit, so an over-long
     * value fails validation before the database rejects it.
     */
    @Column(length = 10000)
    @Size(max = 10000)
    private String summary;

    @Column(length = 200)
    @Size(max = 200)
    private String displayname;

    /**
     * Starts as an empty string rather than null, unlike displayname.
     */
    @Column(length = 200)
    @Size(max = 200)
    private String displaycustomer = "";

    /**
     * isAbgeschlossen compares this case-insensitively against two step names and calls a method
     * on it, so it must not be null when that check runs.
     */
    @Column(length = 255)
    @Size(max = 255)
    private String processStep;

    /**
     * This is the clientType from which this session was started; if this value is null, the session can be used with any client type!
     */
    @Column(length = 200)
    private CLIENTPLATFORM clientType;

    /**
     * Injected only when Spring creates the prototype bean; instances built with new or
     * materialised by JPA keep null here, which is why delete checks it.
     */
    @Autowired
    @Transient
    private SessionEventHandler eventHandler;

    /**
     * Set once in init together with created.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date initalCreation;

    /**
     * getDurationInSec measures from this value, not from initalCreation.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Activity timestamp for non-extern sessions; touch stops moving it once the session is
     * successfully completed.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date touched;

    /**
     * Activity timestamp for extern sessions; getTouchedAny takes the later of this and touched.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date touchedextern;

    @Column(length = 200, name = "`user`") //We need to escape the column name "user" because h2 has it as reserved keyword. :-(
    @Size(max = 200)
    private String user;

    @Column(length = 500)
    @Size(max = 500)
    private String transaktionsnummer;

    @Column(length = 32000)
    @Size(max = 32000)
    private String callbackURL;

    /**
     * The URL to inform the service caller as soon as the sign session is completed.
     */
    @Column(length = 32000)
    @Size(max = 32000)
    private String callbackURLFertigstellen;

    /**
     * Information if the documents will be printed and a human will also check the signatures to the identify person.
     */
    private boolean papiercheck = false;

    /**
     * Transient and only filled by the three-argument constructor or the setter.
     */
    @Transient
    private transient ISignEngineConfig signEngineConfig;

    /**
     * Transient counter starting at 0; within this class it is only read and written through its
     * accessors and printed by toString.
     */
    @Transient
    private transient int persistingRetryCount = 0;

    /**
     * Embedded, so its fields are stored as columns of the session table itself.
     */
    @Embedded
    private MailData maildata;

    @Embedded
    @Deprecated
    private MailSent mailsent;

    /**
     * Handover records; isAushaendigungBestaetigungspflichtRelevant scans them for a confirmation
     * timestamp.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<Aushaendigung> ausgehaendigt = new HashSet<>();

    /**
     * Defaults to true for a new session.
     */
    private boolean valid = true;

    /**
     * Persisted flag, separate from delete(), which removes stored documents and products but
     * never reads or sets this.
     */
    private boolean markedAsDeleted = false;

    /**
     * Set to true when a mail with the original version of the documents had been sent.
     */
    private boolean zustimmungOriginalVersand = false;

    /**
     * Set to true when a mail with the signed version of the documents had been sent.
     */
    private boolean zustimmungUnterschriebenVersand = false;

    /**
     * Transient, so it reverts to false on any instance that is loaded from the database.
     */
    @Transient
    private boolean neverPersist = false;

    @Column(length = 50)
    @Size(max = 50)
    private String fotoGesendetAuswahl = null;

    /**
     * Set to true when the original version of the documents had been sent or signed papiercheck is not enabled.
     */
    private boolean ausgehaendigtOriginal = false;

    /**
     * Once true, touch no longer updates touched for non-extern sessions, which freezes the expiry
     * clock at the completion moment.
     */
    private boolean sucessfullyCompleted = false;

    /**
     * Selects which of the two activity timestamps touch updates.
     */
    private boolean extern = false;

    private boolean multipleUsers = false;

    /**
     * Initialised as an insertion-ordered set; findExternUserForSignature returns the first user
     * in iteration order whose roles match, so order decides the result when several users share a
     * role.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<ExternUser> externUserList = new LinkedHashSet<>();

    @Embedded
    private SummaryExtern summaryExtern;

    /**
     * Loaded in ascending dbid order; the linked set keeps insertion order for documents added in
     * memory.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy("dbid")
    private Set<Document> documentList = new LinkedHashSet<>();

    /**
     * Looked up linearly by getProduct and cleaned up one by one in delete.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<Product> productList = new LinkedHashSet<>();

    /**
     * Boxed flag defaulting to false; the setter accepts null.
     */
    private Boolean offlineAvailable = false;

    /**
     * isLocked and lockedReasen unbox this, so a null value makes both throw.
     */
    private Boolean isOffline = false;

    /**
     * Waiting clients keyed by the exact client-type string given to registerSmartphone, so
     * registering the same type again replaces the earlier entry. Each constructed instance starts
     * with an empty map because the field initialiser runs.
     */
    @Transient
    private transient volatile ConcurrentHashMap<String, WaitingSignClient> waitingsignclients = new ConcurrentHashMap<>();

    /**
     * Holds the internal Session-Id.
     */
    @Transient
    private transient String springSessionID;

    /**
     * Notification service
     */
    @Transient
    private transient ConcurrentHashMap<String, UserNotificationService> userNotificationService = new ConcurrentHashMap<>();

    /**
     * The ID of the active document if anny
     */
    @Transient
    private transient String activeDocID;

    /**
     * Cached copy of the computed total so the database column holds a value;
     * getNumberOfSignatures and the pre-persist hook overwrite it.
     */
    private Integer numberOfSignatures;

    /**
     * Cached by getNumberOfSignaturesNeededDone(boolean) with whichever counting mode was last
     * used.
     */
    private Integer numberOfSignaturesNeededDone;

    /**
     * Only written by calculateNumberOfSignaturesForDB; getNumberOfSignaturesNeeded does not
     * update it.
     */
    private Integer numberOfSignaturesNeeded;

    /**
     * Only written by calculateNumberOfSignaturesForDB.
     */
    private Integer numberOfSignaturesNeededWithOptional;

    /**
     * Large object of up to 50,000,000 bytes; toString prints every byte of it.
     */
    @Lob
    @Column(length = 50_000_000)
    @Size(max = 50_000_000)
    private byte[] blobData;

    // ***************************************
    // Methods
    // ***************************************

    protected Session() {
        // Also runs when JPA creates the instance through this constructor; with field access the
        // loaded column values then replace the timestamps set here.
        init();
    }

    public Session(ISessionConfigImmutable sessionConfigImmutable, SessionConfigMutable sessionConfigMutable, ISignEngineConfig signEngineConfig) {
        // Delegates first so the creation and touch timestamps exist before the configs are
        // assigned.
        this();
        this.sessionConfigImmutable = sessionConfigImmutable;
        this.sessionConfigMutable = sessionConfigMutable;
        this.signEngineConfig = signEngineConfig;
    }

    /**
     * Set the internal variables from the unsaved structure
     */
    protected void init() {
        // Two separate Date objects are created, so initalCreation and created can differ by a
        // millisecond.
        setInitalCreation(new Date());
        setCreated(new Date());
        // At this point extern and sucessfullyCompleted are still false, so only touched is set
        // and touchedextern stays null.
        touch();
    }

    /**
     * Every public operation that counts as activity calls this before doing its work, which keeps
     * isExpired measuring idle time.
     */
    public void touch() {
        if (isExtern()) {
            touchedextern = new Date();
        } else {
            // A completed internal session keeps its last touched value; isExpired then counts
            // from completion, unless touchedextern is later.
            if (!isSucessfullyCompleted()) {
                touched = new Date();
            }
        }
    }

    /**
     * Notifies the handler first, then asks each document and product to delete its stored data. A
     * failure on one element is logged and the loop continues with the rest, so one broken
     * document does not stop product cleanup. The session row itself is not removed here.
     */
    public void delete() {
        if (eventHandler != null) {
            eventHandler.delete(this);
        }
        Log.jlog.info("Deleting session with id '" + this.getId() + "'");
        //Alle Elemente explizit löschen
        for (Document elem : documentList) {
            try {
                elem.delete();
            } catch (DocumentStoreException e) {
                Log.jlog.error("Error while deleting a Document!", e);
            }
        }
        for (Product product : productList) {
            try {
                product.delete();
            } catch (ProductStoreException e) {
                Log.jlog.error("Error while deleting a Product!", e);
            }
        }

        //TODO JPA - success deleting the Session
        //Ist nicht nötig, da CASCADE

    }

    public void expire() {
        // Only saves the session through the DAO held by the immutable config; that config must be
        // present.
        sessionConfigImmutable.getSessiondao().save(this);
    }

    /**
     * Also counts as activity because it calls touch. The result is a TreeSet, so documents come
     * back in their natural ordering, Document must be Comparable, and two documents that compare
     * as equal collapse into one entry.
     */
    public Collection<Document> getMusteBeSignedDocuments() {
        touch();
        //TODO use native SQL querry to make this more save and faster
        TreeSet<Document> list = new TreeSet<>();
        for (Document doc : documentList) {
            if (doc.isMustbesigned()) {
                list.add(doc);
            }
        }
        return list;
    }

    /**
     * Linear search returning the first document whose id equals the argument; a null argument
     * finds nothing and yields null.
     */
    public Document getDocument(String id) {
        for (Document elem : documentList) {
            if (elem.getId().equals(id)) {
                return elem;
            }
        }
        return null;
    }

    /**
     * Example: timeout 30 minutes and last activity at 10:00 gives a deadline of 10:30, so the
     * session counts as expired from then on. With no timeout configured (null or at most 0) every
     * call logs an error and returns false. If neither activity timestamp is set, setTime receives
     * null and throws.
     */
    public boolean isExpired() {
        if (sessionConfigImmutable.getExpirationTimeoutInMinutes() != null && sessionConfigImmutable.getExpirationTimeoutInMinutes() > 0) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(getTouchedAny());
            cal.add(Calendar.MINUTE, sessionConfigImmutable.getExpirationTimeoutInMinutes());
            return cal.getTime().before(new Date());
        } else {
            Log.jlog.error("Sessions expiration timeout not configured! Sessions will never timeout!");
            return false;
        }
    }

    /**
     * Offline is currently the only locking condition; lockedReasen mirrors it.
     */
    public boolean isLocked() {
        if (isOffline) {
            return true;
        }
        return false;
    }

    /**
     * True as soon as any document is fillable; an empty document list gives false.
     */
    public boolean isAusfuellbar() {
        for (Document doc : getDocumentList()) {
            if (doc.isAusfuellbar()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when isLocked would return false.
     */
    public String lockedReasen() {
        if (isOffline) {
            return "Session is offline.";
        }
        return "";
    }

    // ***************************************
    // Smartphone Integration
    // ***************************************

    public boolean hasWaitingSignClient() {
        // True while any client of any type is registered.
        return waitingsignclients.size() > 0;
    }

    /**
     * Matches the stored client type case-insensitively even though map keys are case-sensitive. A
     * null pairingToken removes every client of that type; otherwise only the one whose token
     * matches. Removing inside the loop is allowed because ConcurrentHashMap iterators do not
     * throw ConcurrentModificationException.
     */
    public void removeWaitingSignClient(String clientType, String pairingToken) {
        for (Map.Entry<String, WaitingSignClient> client : waitingsignclients.entrySet()) {
            if (client.getValue().getClienttype().equalsIgnoreCase(clientType)) {
                if (pairingToken == null || pairingToken.equals(client.getValue().getPairingToken())) {
                    waitingsignclients.remove(client.getKey());
                }
            }
        }
    }

    /**
     * Drops every waiting client regardless of type or token.
     */
    public void removeWaitingSignClient() {
        waitingsignclients.clear();
    }

    public void registerSmartphone(String clienttype, String pairingToken) {
        touch();
        // The third argument is 15 seconds after registration in epoch milliseconds; registered at
        // 1,000,000 ms it is 1,015,000 ms.
        waitingsignclients.put(clienttype, new WaitingSignClient(clienttype, pairingToken, new Date().getTime() + (15 * 1000)));
    }

    /**
     * Touches the session, then resets each document in list order; the session-level flags are
     * left unchanged.
     */
    public void reset() {
        touch();
        Collection<Document> docs = getDocumentList();
        for (Document doc : docs) {
            doc.reset();
        }
    }

    /**
     * Resolves the per-user service, creating it if needed, then delegates the wait to it.
     */
    public ClientNotification waitForNotification(String clienttype, String userid, String pairingToken) {
        touch();

        UserNotificationService userNotification = findUserNotification(userid);
        return userNotification.waitForNotification(clienttype, pairingToken);
    }

    /**
     * A null user id or the literal "Kunde" is mapped to the session's own user, so both reach the
     * same service as that user. If the session user is also null, the equals call throws. The
     * service is created on first use and stored in the map for later calls.
     */
    private UserNotificationService findUserNotification(String userid) {
        if (userid == null) {
            userid = this.user; // Standard user ??
        }
        if (userid.equals("Kunde")) {
            // translate kind of old unused customer
            userid = this.user;
        }

        UserNotificationService internalUserService = userNotificationService.get(userid);
        if (internalUserService == null) {
            internalUserService = new UserNotificationService(userid);
            userNotificationService.put(userid, internalUserService);
        }
        return internalUserService;
    }

    /**
     * Same user resolution as waitForNotification, applied to removal.
     */
    public void removeNotification(ClientNotification clientNotification, String userid) {
        touch();

        UserNotificationService userNotification = findUserNotification(userid);
        userNotification.removeNotification(clientNotification);
    }

    /**
     * Returns whatever the user's notification service reports for the send; the session only
     * resolves the user and records activity.
     */
    public boolean sendNotification(String clienttype, String notificationid, String userid, String notificationmessage, boolean isReady, String pairingToken) {
        touch();

        UserNotificationService userNotification = findUserNotification(userid);
        return userNotification.sendNotification(clienttype, notificationid, notificationmessage, isReady, pairingToken);
    }

    /**
     * Linear search by product id; returns null when nothing matches.
     */
    public Product getProduct(String productid) {
        for (Product product : productList) {
            if (product.getId().equals(productid)) {
                return product;
            }
        }
        return null;
    }

    public boolean hasDocument(String docid) {
        return getDocument(docid) != null;
    }

    public boolean hasProduct(String productid) {
        return getProduct(productid) != null;
    }

    /**
     * Integer division truncates, so a session created 90,500 ms ago reports 90.
     */
    public long getDurationInSec() {
        return (new Date().getTime() - getCreated().getTime()) / 1000;
    }

    /**
     * Clears signatures on each document without calling touch.
     */
    public void deleteAllSignatures() {
        for (Document doc : documentList) {
            doc.clearSignatures();
        }
    }

    /**
     * Recomputes the sum over all documents on every call and caches it in the persisted field as
     * a side effect.
     */
    public int getNumberOfSignatures() {
        int sum = 0;
        for (Document doc : documentList) {
            sum += doc.getNumberOfSignatures();
        }
        this.numberOfSignatures = sum;
        return sum;
    }

    public Integer getNumberOfSignaturesNeededDone() {
        // Uses the per-document default count, then boxes the int result.
        return getNumberOfSignaturesNeededDone(true);
    }

    /**
     * The flag chooses between each document's getNumberOfSignaturesNeededDone and
     * countRequiredSignaturesDone. Whichever mode runs, its sum overwrites the cached field, so a
     * call with false changes what is stored on the next save unless the pre-persist hook
     * recomputes it first.
     */
    public int getNumberOfSignaturesNeededDone(boolean schwindelMichAn) {
        int sum = 0;
        for (Document doc : documentList) {
            int numberOfSignaturesNeededDone;
            if (schwindelMichAn) {
                numberOfSignaturesNeededDone = doc.getNumberOfSignaturesNeededDone();
            } else {
                numberOfSignaturesNeededDone = doc.countRequiredSignaturesDone();
            }
            sum += numberOfSignaturesNeededDone;
        }
        this.numberOfSignaturesNeededDone = sum;
        return sum;
    }

    /**
     * Summed per role on each call and not cached.
     */
    public Integer getNumberOfSignaturesNeededDoneForRole(String role) {
        int sum = 0;
        for (Document doc : documentList) {
            sum += doc.getNumberOfSignaturesNeededDoneForRole(role);
        }
        return sum;
    }

    public Integer getNumberOfSignaturesDoneForRole(String role) {
        int sum = 0;
        for (Document doc : documentList) {
            sum += doc.getNumberOfSignaturesDoneForRole(role);
        }
        return sum;
    }

    public int getNumberOfSignaturesNeeded() {
        return getNumberOfSignaturesNeeded(true);
    }

    /**
     * Same mode switch as the done count, but the sum is not written to the cached field.
     */
    public int getNumberOfSignaturesNeeded(boolean schwindelMichAn) {
        int sum = 0;
        for (Document doc : documentList) {
            int numberOfSignaturesNeeded;
            if (schwindelMichAn) {
                numberOfSignaturesNeeded = doc.getNumberOfSignaturesNeeded();
            } else {
                numberOfSignaturesNeeded = doc.countRequiredSignatureFields();
            }
            sum += numberOfSignaturesNeeded;
        }
        return sum;
    }

    public int getNumberOfSignaturesNeededForRole(String role) {
        int sum = 0;
        for (Document doc : documentList) {
            sum += doc.getNumberOfSignaturesNeededForRole(role);
        }
        return sum;
    }

    public int getNumberOfSignaturesForRole(String role) {
        int sum = 0;
        for (Document doc : documentList) {
            sum += doc.getNumberOfSignaturesForRole(role);
        }
        return sum;
    }

    /**
     * Summed on each call; only the pre-persist hook stores it.
     */
    public int getNumberOfSignaturesNeededWithOptional() {
        int sumWithOptional = 0;

        for (Document doc : documentList) {
            sumWithOptional += doc.getNumberOfSignaturesNeededWithOptional();
        }
        return sumWithOptional;
    }

    /**
     * Removal depends on Document's equals and hashCode. Unlike delete, this does not call the
     * document's own delete; orphan removal makes the provider delete its row on flush.
     */
    public void removeDocument(Document doc) {
        Log.jlog.debug("Dokument " + doc.getId() + " wurde vom Benutzer gelöscht.");
        documentList.remove(doc);
    }

    /**
     * Sinnvolles equals, damit die ConcurrentHashMap Objekte der Klasse als Key
     * verwenden darf, die zu der gleichen Session gehören.
     */
    @Override
    public boolean equals(Object other) {
        // Sessions are equal exactly when their business ids are equal; this throws if this
        // session's id is null.
        if (other instanceof Session) {
            return id.equals(((Session) other).id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; changing the id while the session sits in a hash-based
        // collection makes it unreachable there.
        return id.hashCode();
    }

    /**
     * A document passes if it does not need signing or has all required signatures; the plain &
     * still visits every document. With must-sign document A fully signed and optional document B,
     * the result is true; an empty list also gives true.
     */
    public boolean allDocumentsFinished() {
        boolean ok = true;
        for (Document doc : getDocumentList()) {
            ok = ok & (!doc.isMustbesigned() || doc.hasBeenSignedRequired());
        }
        return ok;
    }

    /**
     * Only the true case clears the changed flag on every document; passing false leaves those
     * flags as they were.
     */
    public void setSessionAusgehaendigtOriginal(boolean isAusgehaendigtOriginal) {
        setAusgehaendigtOriginal(isAusgehaendigtOriginal);
        if (isAusgehaendigtOriginal()) {
            for (Document doc : documentList) {
                doc.setHasbeenchanged(false);
            }
        }
    }

    /**
     * Returns the later of the two timestamps; on a tie touched.after is false, so touchedextern
     * is returned. Null only when both are unset.
     */
    public Date getTouchedAny() {
        if (touched != null) {
            if (touchedextern != null) {
                return touched.after(touchedextern) ? touched : touchedextern;
            } else {
                return touched;
            }
        } else if (touchedextern != null) {
            return touchedextern;
        } else {
            return null;
        }
    }

    /**
     * Needs both a final step name, compared case-insensitively, and the successful-completion
     * flag.
     */
    public boolean isAbgeschlossen() {
        return ((processStep.equalsIgnoreCase("beenden") || processStep.equalsIgnoreCase("zusammenfassung")) && sucessfullyCompleted);
    }

    /**
     * Runs before the entity is first persisted, so the count columns are filled from the current
     * documents at insert time; updates of an existing row do not trigger it.
     */
    @PrePersist
    public void calculateNumberOfSignaturesForDB() {
        // getNumberOfSignatures already caches the same value, so this assignment is redundant but
        // harmless.
        this.numberOfSignatures = getNumberOfSignatures();
        this.numberOfSignaturesNeeded = getNumberOfSignaturesNeeded();
        // Uses the default counting mode, overriding any value cached by a call with false.
        this.numberOfSignaturesNeededDone = getNumberOfSignaturesNeededDone();
        this.numberOfSignaturesNeededWithOptional = getNumberOfSignaturesNeededWithOptional();
    }

    public String getExpirationURL() {
        // A configured value of "callbackurl", in any case and ignoring surrounding spaces, means
        // the session's own callback URL is used; any other value is returned trimmed. The
        // configured URL must not be null.
        return ((this.getSessionConfigImmutable().getExpirationURL().trim().equalsIgnoreCase("callbackurl")) ? this.getCallbackURL() : this.getSessionConfigImmutable().getExpirationURL().trim());
    }

    public String getMtanRecipient() {
        // Stored in the mutable config rather than in this entity, so it needs that config to be
        // present.
        return getSessionConfigMutable().getMtanRecipient();
    }

    public void setMtanRecipient(String mtanRecipient) {
        getSessionConfigMutable().setMtanRecipient(mtanRecipient);
    }

    /**
     * Returns the first extern user with that id, or null; a null argument finds nothing.
     */
    public ExternUser findExternUser(String idExternUser) {
        for (ExternUser user : getExternUserList()) {
            if (user.getUserid().equals(idExternUser)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Resolves the role through the signature's config, then picks the first extern user holding
     * that role. Returns null when no config or no user matches.
     */
    public ExternUser findExternUserForSignature(SignatureData signature) {
        SignatureConfig signatureConfigForSignature = findConfigForSignature(signature);
        if (signatureConfigForSignature == null) {
            return null;
        }
        String role = signatureConfigForSignature.getRole();
        for (ExternUser externUser : getExternUserList()) {
            if (externUser.getRoles().contains(role)) {
                return externUser;
            }
        }
        return null;
    }

    /**
     * Searches documents in list order and each document's configs in order, returning the first
     * id match. StringUtils.equals treats two nulls as equal, so a signature without an id matches
     * the first config without one.
     */
    public SignatureConfig findConfigForSignature(SignatureData signature) {
        for (Document document : getDocumentList()) {
            for (de.is2.sign.model.signature.SignatureConfig signatureConfig : document.getSignatureConfigMap()) {
                if (StringUtils.equals(signature.getId(), signatureConfig.getId())) {
                    return signatureConfig;
                }
            }
        }
        return null;
    }

    public boolean isAushaendigungBestaetigungspflichtRelevant() {
        // A null obligation setting counts as false.
        boolean relevant = this.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() != null && this.getSessionConfigMutable().getAushaendigenBestaetigungspflicht();
        if (relevant && null != this.getAusgehaendigt()) {
            // an already confirmed handover makes the confirmation obligation irrelevant
            for (Aushaendigung aushaendigung : this.getAusgehaendigt()) {
                if (null != aushaendigung.getBestaetigtTimestamp()) {
                    relevant = false;
                    break;
                }
            }
        }
        return relevant;
    }

    @Override
    public String toString() {
        // Calling this recomputes the signature counts, and two of those getters overwrite their
        // cached fields as a side effect. It also prints every byte of blobData.
        return "Session(" +
                "dbid=" + this.getDbid() +
                ", sessionConfigImmutable=" + this.getSessionConfigImmutable() +
                ", sessionConfigMutable=" + this.getSessionConfigMutable() +
                ", initalSessionConfiguration=" + this.getInitalSessionConfiguration() +
                ", id=" + this.getId() +
                ", summary=" + this.getSummary() +
                ", displayname=" + this.getDisplayname() +
                ", displaycustomer=" + this.getDisplaycustomer() +
                ", processStep=" + this.getProcessStep() +
                ", clientType=" + this.getClientType() +
                ", eventHandler=" + eventHandler +
                ", initalCreation=" + this.getInitalCreation() +
                ", created=" + this.getCreated() +
                ", touched=" + this.getTouched() +
                ", touchedextern=" + this.getTouchedextern() +
                ", user=" + this.getUser() +
                ", transaktionsnummer=" + this.getTransaktionsnummer() +
                ", callbackURL=" + this.getCallbackURL() +
                ", callbackURLFertigstellen=" + this.getCallbackURLFertigstellen() +
                ", papiercheck=" + this.isPapiercheck() +
                ", signEngineConfig=" + this.getSignEngineConfig() +
                ", persistingRetryCount=" + this.getPersistingRetryCount() +
                ", maildata=" + this.getMaildata() +
                ", mailsent=" + this.getMailsent() +
                ", ausgehaendigt=" + this.getAusgehaendigt() +
                ", valid=" + this.isValid() +
                ", markedAsDeleted=" + this.isMarkedAsDeleted() +
                ", zustimmungOriginalVersand=" + this.isZustimmungOriginalVersand() +
                ", zustimmungUnterschriebenVersand=" + this.isZustimmungUnterschriebenVersand() +
                ", neverPersist=" + this.isNeverPersist() +
                ", fotoGesendetAuswahl=" + this.getFotoGesendetAuswahl() +
                ", ausgehaendigtOriginal=" + this.isAusgehaendigtOriginal() +
                ", sucessfullyCompleted=" + this.isSucessfullyCompleted() +
                ", extern=" + this.isExtern() +
                ", multipleUsers=" + this.isMultipleUsers() +
                ", externUserList=" + this.getExternUserList() +
                ", summaryExtern=" + this.getSummaryExtern() +
                ", documentList=" + this.getDocumentList() +
                ", productList=" + this.getProductList() +
                ", offlineAvailable=" + this.getOfflineAvailable() +
                ", isOffline=" + this.getIsOffline() +
                ", waitingsignclients=" + this.getWaitingsignclients() +
                ", springSessionID=" + this.getSpringSessionID() +
                ", userNotificationService=" + this.getUserNotificationService() +
                ", activeDocID=" + this.getActiveDocID() +
                ", numberOfSignatures=" + this.getNumberOfSignatures() +
                ", numberOfSignaturesNeededDone=" + this.getNumberOfSignaturesNeededDone() +
                ", numberOfSignaturesNeeded=" + this.getNumberOfSignaturesNeeded() +
                ", numberOfSignaturesNeededWithOptional=" + this.getNumberOfSignaturesNeededWithOptional() +
                ", blobData=" + Arrays.toString(this.getBlobData()) +
                ")";
    }

    public Long getDbid() {
        return this.dbid;
    }

    public ISessionConfigImmutable getSessionConfigImmutable() {
        // Null on instances loaded from the database until set.
        return sessionConfigImmutable;
    }

    public void setSessionConfigImmutable(ISessionConfigImmutable sessionConfigImmutable) {
        this.sessionConfigImmutable = sessionConfigImmutable;
    }

    public SessionConfigMutable getSessionConfigMutable() {
        return this.sessionConfigMutable;
    }

    public void setSessionConfigMutable(SessionConfigMutable sessionConfigMutable) {
        this.sessionConfigMutable = sessionConfigMutable;
    }

    public InitialSessionConfiguration getInitalSessionConfiguration() {
        return this.initalSessionConfiguration;
    }

    public void setInitalSessionConfiguration(InitialSessionConfiguration initalSessionConfiguration) {
        this.initalSessionConfiguration = initalSessionConfiguration;
    }

    public String getId() {
        return id;
    }

    /**
     * Must be set before the session is stored in any hash-based collection, because equals and
     * hashCode depend on it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDisplayname() {
        return this.displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getDisplaycustomer() {
        return this.displaycustomer;
    }

    public void setDisplaycustomer(String displaycustomer) {
        this.displaycustomer = displaycustomer;
    }

    public String getProcessStep() {
        return this.processStep;
    }

    public void setProcessStep(String processStep) {
        this.processStep = processStep;
    }

    public CLIENTPLATFORM getClientType() {
        return this.clientType;
    }

    public void setClientType(CLIENTPLATFORM clientType) {
        this.clientType = clientType;
    }

    public Date getInitalCreation() {
        return this.initalCreation;
    }

    public void setInitalCreation(Date initalCreation) {
        this.initalCreation = initalCreation;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getTouched() {
        return this.touched;
    }

    public void setTouched(Date touched) {
        this.touched = touched;
    }

    public Date getTouchedextern() {
        return this.touchedextern;
    }

    public void setTouchedextern(Date touchedextern) {
        this.touchedextern = touchedextern;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTransaktionsnummer() {
        return this.transaktionsnummer;
    }

    public void setTransaktionsnummer(String transaktionsnummer) {
        this.transaktionsnummer = transaktionsnummer;
    }

    public String getCallbackURL() {
        return this.callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public String getCallbackURLFertigstellen() {
        return this.callbackURLFertigstellen;
    }

    public void setCallbackURLFertigstellen(String callbackURLFertigstellen) {
        this.callbackURLFertigstellen = callbackURLFertigstellen;
    }

    public boolean isPapiercheck() {
        return this.papiercheck;
    }

    public void setPapiercheck(boolean papiercheck) {
        this.papiercheck = papiercheck;
    }

    public ISignEngineConfig getSignEngineConfig() {
        return this.signEngineConfig;
    }

    public void setSignEngineConfig(ISignEngineConfig signEngineConfig) {
        this.signEngineConfig = signEngineConfig;
    }

    public int getPersistingRetryCount() {
        return this.persistingRetryCount;
    }

    public void setPersistingRetryCount(int persistingRetryCount) {
        this.persistingRetryCount = persistingRetryCount;
    }

    public MailData getMaildata() {
        return this.maildata;
    }

    public void setMaildata(MailData maildata) {
        this.maildata = maildata;
    }

    @Deprecated
    public MailSent getMailsent() {
        return this.mailsent;
    }

    @Deprecated
    public void setMailsent(MailSent mailsent) {
        this.mailsent = mailsent;
    }

    public Set<Aushaendigung> getAusgehaendigt() {
        return this.ausgehaendigt;
    }

    public void setAusgehaendigt(Set<Aushaendigung> ausgehaendigt) {
        this.ausgehaendigt = ausgehaendigt;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isMarkedAsDeleted() {
        return this.markedAsDeleted;
    }

    public void setMarkedAsDeleted(boolean markedAsDeleted) {
        this.markedAsDeleted = markedAsDeleted;
    }

    public boolean isZustimmungOriginalVersand() {
        return this.zustimmungOriginalVersand;
    }

    public void setZustimmungOriginalVersand(boolean zustimmungOriginalVersand) {
        this.zustimmungOriginalVersand = zustimmungOriginalVersand;
    }

    public boolean isZustimmungUnterschriebenVersand() {
        return this.zustimmungUnterschriebenVersand;
    }

    public void setZustimmungUnterschriebenVersand(boolean zustimmungUnterschriebenVersand) {
        this.zustimmungUnterschriebenVersand = zustimmungUnterschriebenVersand;
    }

    public boolean isNeverPersist() {
        return this.neverPersist;
    }

    public void setNeverPersist(boolean neverPersist) {
        this.neverPersist = neverPersist;
    }

    public void setFotoGesendetAuswahl(String fotoGesendetAuswahl) {
        this.fotoGesendetAuswahl = fotoGesendetAuswahl;
    }

    public String getFotoGesendetAuswahl() {
        return this.fotoGesendetAuswahl;
    }

    public boolean isAusgehaendigtOriginal() {
        return this.ausgehaendigtOriginal;
    }

    public void setAusgehaendigtOriginal(boolean ausgehaendigtOriginal) {
        this.ausgehaendigtOriginal = ausgehaendigtOriginal;
    }

    public boolean isSucessfullyCompleted() {
        return this.sucessfullyCompleted;
    }

    public void setSucessfullyCompleted(boolean sucessfullyCompleted) {
        this.sucessfullyCompleted = sucessfullyCompleted;
    }

    public boolean isExtern() {
        return this.extern;
    }

    public void setExtern(boolean extern) {
        this.extern = extern;
    }

    public boolean isMultipleUsers() {
        return this.multipleUsers;
    }

    public void setMultipleUsers(boolean multipleUsers) {
        this.multipleUsers = multipleUsers;
    }

    public Set<ExternUser> getExternUserList() {
        return this.externUserList;
    }

    public void setExternUserList(Set<ExternUser> externUserList) {
        this.externUserList = externUserList;
    }

    public SummaryExtern getSummaryExtern() {
        return this.summaryExtern;
    }

    public void setSummaryExtern(SummaryExtern summaryExtern) {
        this.summaryExtern = summaryExtern;
    }

    /**
     * Returns the live set, so callers can add or remove documents directly without the log line
     * that removeDocument writes.
     */
    public Set<Document> getDocumentList() {
        return this.documentList;
    }

    public void setDocumentList(Set<Document> documentList) {
        // Replaces the set that every counting and lookup method iterates; a null value makes them
        // throw.
        this.documentList = documentList;
    }

    public Set<Product> getProductList() {
        return this.productList;
    }

    public void setProductList(Set<Product> productList) {
        this.productList = productList;
    }

    public Boolean getOfflineAvailable() {
        return this.offlineAvailable;
    }

    public void setOfflineAvailable(Boolean offlineAvailable) {
        this.offlineAvailable = offlineAvailable;
    }

    public Boolean getIsOffline() {
        return this.isOffline;
    }

    /**
     * A null value here makes isLocked and lockedReasen throw on unboxing.
     */
    public void setIsOffline(Boolean isOffline) {
        this.isOffline = isOffline;
    }

    public ConcurrentHashMap<String, WaitingSignClient> getWaitingsignclients() {
        // Returns the live map, so changes made by callers affect hasWaitingSignClient directly.
        return this.waitingsignclients;
    }

    public void setWaitingsignclients(ConcurrentHashMap<String, WaitingSignClient> waitingsignclients) {
        this.waitingsignclients = waitingsignclients;
    }

    public String getSpringSessionID() {
        return this.springSessionID;
    }

    public void setSpringSessionID(String springSessionID) {
        this.springSessionID = springSessionID;
    }

    public ConcurrentHashMap<String, UserNotificationService> getUserNotificationService() {
        // Returns the live per-user map that findUserNotification fills.
        return this.userNotificationService;
    }

    public void setUserNotificationService(ConcurrentHashMap<String, UserNotificationService> userNotificationService) {
        this.userNotificationService = userNotificationService;
    }

    public String getActiveDocID() {
        return this.activeDocID;
    }

    public void setActiveDocID(String activeDocID) {
        this.activeDocID = activeDocID;
    }

    public byte[] getBlobData() {
        return blobData;
    }

    public void setBlobData(byte[] blobData) {
        this.blobData = blobData;
    }
}
