/*
 * Holds one stored document as a persistent entity: the raw file sits in an embedded
 * DocumentStorage, the signed results sit in two byte arrays, and eagerly loaded sets hold
 * signature configs, signature data, annotation configs, annotation data, image annotations and
 * page thumbnails. Configs and filled data are paired only by equal id strings, and the counting
 * and status methods join the two sides to report required, optional, per-role and complete
 * signing. Mutators refuse changes when the readonly flag is set and lock the set they touch.
 * Where both signature sets are locked, signatureConfigMap is taken before signatureMap.
 * validateDocumentType compares the first bytes of the stored content with the header of the
 * claimed file type.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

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
import javax.persistence.OrderColumn;
import javax.validation.constraints.Size;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;

@Entity
public class Document implements Comparable<Document>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database key produced by the persistence provider; it is separate from the string id, which
     * the affinity constructor sets.
     */
    @Id
    @GeneratedValue
    private Long dbid;

    @Column(length = 200)
    @Size(max = 200)
    private String id;

    /**
     * Created fresh by init() in every constructor, so it is non-null unless setDocumentStorage
     * replaces it with null; createInputStream and getUploadedFileName guard that case.
     */
    @Embedded
    private DocumentStorage documentStorage;

    /**
     * Signed output bytes; when present, calcChecksum hashes these instead of the stored original,
     * and clearSignatures sets them back to null.
     */
    @Lob
    @Column(length = 50000000)
    @Size(max = 50000000)
    private byte[] signedDocument;

    @Lob
    @Column(length = 50000000)
    @Size(max = 50000000)
    private byte[] signedDocumentWithoutBioData;

    /**
     * The order column keeps the list order of the thumbnails across saves, so the list position
     * can stand for the page position.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderColumn
    private List<ImageStorage> pageThumbNails = new LinkedList<>();

    /**
     * Signature field definitions; a SignatureData entry belongs to a config only when both carry
     * the same id string.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<SignatureConfig> signatureConfigMap = new HashSet<>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<SignatureData> signatureMap = new HashSet<>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<AnnotationData> annotationMap = new HashSet<>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<AnnotationConfiguration> annotationConfigMap = new HashSet<>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    private Set<ImageAnnotationData> imageMap = new HashSet<>();

    @Column(length = 500)
    @Size(max = 500)
    private String displayname;

    /**
     * Read only by isOnlyOptionalMustBeSigned; the isMustbesigned getter computes its answer from
     * the signature sets and never returns this field.
     */
    private boolean mustbesigned = false;

    private boolean mustberead = false;

    private boolean hasbeenread = false;

    private boolean hasbeenchanged = false;

    private boolean hasbeenedited = false;

    private boolean isUserAusgefuellt = false;

    private boolean readonly = false;

    private boolean canWriteInAppendMode = true;

    @Column(length = 100)
    @Size(max = 100)
    private String mustbereadText = "";

    @Column(length = 500)
    @Size(max = 500)
    private String cryptUserPassword;

    @Column(length = 500)
    @Size(max = 500)
    private String cryptOwnerPassword;

    @Column(length = 500)
    @Size(max = 500)
    private String ownerPasswordForReading;

    @OneToOne(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
    private Product product;

    @Column(length = 50000)
    @Size(max = 50000)
    private String additionalInfo;

    /**
     * Starts at -1 until setNumberOfPages stores a value; nothing else in this class changes it.
     */
    private int numberOfPages = -1;

    @Column(length = 100000)
    @Size(max = 100000)
    private String ratios;

    @Column
    private boolean maybedeletedbyuser = false;

    @Column
    private boolean uploadedByUser = false;

    @Column
    private Boolean allowFormEditing;

    @Column
    private boolean hasSignedSignatureFields;

    /**
     * init() is called here so that a subclass overriding it can supply its own storage.
     */
    public Document() {
        init();
    }

    /**
     * Chains to the no-arg constructor first so the storage exists before the id is set.
     */
    public Document(String affinity) {
        this();
        this.id = affinity;
    }

    protected void init() {
        documentStorage = new DocumentStorage();
    }

    /**
     * True as soon as one required config exists or one added signature entry is still empty and
     * flagged required; e.g. no required configs but one empty required entry gives 0 + 1 = 1, so
     * true.
     */
    public boolean isMustbesigned() {
        // jede signatur hinzugefuegte Unterschrift kommt dazu
        int sum = countRequiredSignatureFields() + countAddedSignatureFields();
        return sum > 0;
    }

    /**
     * Locks on this document so that reading the storage reference and opening the stream happen
     * together; a missing storage becomes a DocumentStoreException instead of a
     * NullPointerException.
     */
    public InputStream createInputStream() throws DocumentStoreException {

        synchronized (this) {
            if (null == getDocumentStorage()) {
                throw new DocumentStoreException(
                        "Fehler beim holen des Dokuments! Dokument leer!");
            }
            return getDocumentStorage().createInputStream();
        }
    }

    /**
     * Delegates to the storage; the signature and annotation sets on this entity are left as they
     * are.
     */
    public void delete() throws DocumentStoreException {
        Log.jlog.info("Deleting dokument with id '" + getId() + "'");
        getDocumentStorage().delete();
    }

    /**
     * Marker annotations are let through even on a readonly document. The entry is removed before
     * it is added again because a HashSet keeps the existing element when an equal one is added,
     * so without the removal the new text would be dropped.
     */
    public void storeText(AnnotationData textData, String textid) throws DocumentStoreException {
        synchronized (getAnnotationMap()) {
            if (isReadonly() && false == textData.getType().equalsIgnoreCase("marker")) {
                throw new DocumentStoreException(
                        "Dokumente von diesem Typ k\u00f6nnen nicht ver\u00e4ndert werden.");
            }
            if (getAnnotationMap().contains(textData)) {
                getAnnotationMap().remove(textData);
            }
            getAnnotationMap().add(textData);
        }
    }

    /**
     * Unlike storeText there is no remove-then-add, so an equal image entry already in the set is
     * kept and the new one is ignored.
     */
    public void storeImage(ImageAnnotationData imagedata, String imgid) throws DocumentStoreException {
        synchronized (getImageMap()) {
            if (isReadonly()) {
                throw new DocumentStoreException(
                        "Dokumente von diesem Typ k\u00f6nnen nicht ver\u00e4ndert werden.");
            }
            getImageMap().add(imagedata);
        }
    }

    /**
     * Only the readonly flag is checked; the document type is not consulted here, unlike
     * moveSignature.
     */
    public void addSignatureConfig(SignatureConfig signcfg) throws DocumentStoreException {
        synchronized (signatureConfigMap) {
            if (isReadonly()) {
                throw new DocumentStoreException(
                        "Dokumente von diesem Typ k\u00f6nnen nicht ver\u00e4ndert werden.");
            }
            Log.jlog.info("new Signatureconfig with id " + signcfg.getId());
            signatureConfigMap.add(signcfg);
        }
    }

    /**
     * Returns the Set.remove result, so false means no equal config was present; readonly
     * documents throw before anything is removed.
     */
    public boolean removeSignatureConfig(SignatureConfig signcfg) throws DocumentStoreException {
        synchronized (signatureConfigMap) {
            if (isReadonly()) {
                throw new DocumentStoreException(
                        "Dokumente von diesem Typ k\u00f6nnen nicht ver\u00e4ndert werden.");
            }
            Log.jlog.info("remove Signatureconfig with id " + signcfg.getId());
            return signatureConfigMap.remove(signcfg);
        }
    }

    /**
     * Copies the whole stored file to the given stream; IO failures are logged and wrapped so
     * callers only deal with DocumentStoreException.
     */
    public void stream(OutputStream output)  throws DocumentStoreException {
        try {
            IOUtils.copy(createInputStream(), output);
        } catch (IOException e) {
            Log.jlog.error(e);
            throw new DocumentStoreException("Dokument kann nicht gelesen werden."+ e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Buffers the complete input in memory and then hands the byte array to the storage in one
     * call, so the storage is only replaced after the copy has finished without an IOException.
     */
    public void write(InputStream intput) throws DocumentStoreException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream(); 
            IOUtils.copy(intput, data);
            getDocumentStorage().setFileImage(data.toByteArray());;
        } catch (IOException e) {
            Log.jlog.error(e);
            throw new DocumentStoreException("Dokument kann nicht geschrieben werden:"+ e.getLocalizedMessage(), e);
        }
    }

    /**
     * Counts entries whose signature bitmap is non-null and non-empty, whether or not a config
     * exists for them.
     */
    public int getNumberOfSignatures() {
        int sum = 0;
        for (SignatureData sigdata : getSignatureMap()) {
            if (isSignatureDone(sigdata)) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Pairs with getNumberOfSignaturesNeeded: when only optional signing applies, one completed
     * signature of any kind satisfies the single needed signature, so 1 is returned; otherwise
     * only completed signatures whose config is required count.
     */
    public int getNumberOfSignaturesNeededDone() {
        if(isOnlyOptionalMustBeSigned() && getNumberOfSignatures() > 0){
            return 1;
        }
        return countRequiredSignaturesDone();
    }    

    /**
     * Each signature is looked up in the config set by id; a signature with no config makes
     * isRequired see null and is not counted.
     */
    public int countRequiredSignaturesDone() {
        int sum = 0;
        for (SignatureData elem : getSignatureMap()) {
            SignatureConfig cfg = getSignatureConfig(elem.getId());
            if (isSignatureDone(elem) && isRequired(cfg)) {
                sum++;
            }
        }
        return sum;
    }
    
    /**
     * Same as countRequiredSignaturesDone but also filtered by the config's role; isRequired has
     * already ruled out a null config before isForRole is called.
     */
    public int getNumberOfSignaturesNeededDoneForRole(String role) {
        int sum = 0;
        for (SignatureData elem : getSignatureMap()) {
            SignatureConfig cfg = getSignatureConfig(elem.getId());
            if (isSignatureDone(elem) && isRequired(cfg) && cfg.isForRole(role)) {
                sum++;
            }
        }
        return sum;
    }
    
    /**
     * Counts completed signatures of a role regardless of whether their config is required;
     * entries without a config are skipped by the null check.
     */
    public int getNumberOfSignaturesDoneForRole(String role) {
        int sum = 0;
        for (SignatureData elem : getSignatureMap()) {
            SignatureConfig cfg = getSignatureConfig(elem.getId());
            if (isSignatureDone(elem) && null != cfg && cfg.isForRole(role)) {
                sum++;
            }
        }
        return sum;
    }    

    /**
     * Done means a bitmap string is present and not empty; an entry with only a position and no
     * bitmap is not done.
     */
    public boolean isSignatureDone(SignatureData sigdata) {
        return ((sigdata.getSignatureBitmap() != null) && (!sigdata
                .getSignatureBitmap().equals("")));
    }

    /**
     * Returns 1 when the document must be signed but has no required field, so a single free
     * signature is expected; otherwise the count of required configs.
     */
    public int getNumberOfSignaturesNeeded() {
        if(isOnlyOptionalMustBeSigned()){
            return 1;
        }
        return countRequiredSignatureFields();
    }

    /**
     * Counts configs only, so added signatures without a config never count towards a role.
     */
    public int getNumberOfSignaturesNeededForRole(String role) {
        int sum = 0;
        for (SignatureConfig cfg : getSignatureConfigMap()) {
            if (isRequired(cfg) && cfg.isForRole(role)) {
                sum++;
            }
        }
        return sum;
    }

    public int getNumberOfSignaturesForRole(String role) {
        int sum = 0;
        for (SignatureConfig cfg : getSignatureConfigMap()) {
            if (cfg.isForRole(role)) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Every config counts, required or not, plus each signature entry that has no config with its
     * id; e.g. 3 configs and 2 signatures, one of them matching a config, gives 3 + 1 = 4.
     */
    public int getNumberOfSignaturesNeededWithOptional() {
        int sumWithOptional = 0;
        sumWithOptional += getSignatureConfigMap().size();
        for (SignatureData elem : getSignatureMap()) {
            if (isManuellesSignaturfeld(elem)) {
                sumWithOptional++;
            }
        }
        return sumWithOptional;
    }

    /**
     * Uses the stored mustbesigned field, not the computed getter: true only for a writable
     * document flagged for signing that has no required config.
     */
    public boolean isOnlyOptionalMustBeSigned() {
        int sum = countRequiredSignatureFields();
        return !isReadonly() && mustbesigned && sum == 0;
    }

    public int countRequiredSignatureFields() {
        int sum = 0;
        for (SignatureConfig cfg : getSignatureConfigMap()) {
            if (isRequired(cfg)) {
                sum++;
            }
        }
        return sum;
    }
    /**
     * Counts entries that are still empty and explicitly flagged required; a null required flag
     * counts as false through BooleanUtils.isTrue.
     */
    public int countAddedSignatureFields() {
        int sum = 0;
        for (SignatureData data : getSignatureMap()) {
            if (null != data && data.isEmpty() && BooleanUtils.isTrue(data.getRequired())) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Treats a missing config and a null required flag as not required, so callers need no null
     * checks of their own.
     */
    private boolean isRequired(SignatureConfig cfg) {
        return null != cfg && null != cfg.getRequired() && cfg.getRequired();
    }

    /**
     * True when no config shares the entry's id, so with an empty config set every signature
     * counts as manual. This loop does not lock signatureConfigMap.
     */
    public boolean isManuellesSignaturfeld(SignatureData data) {
        for (SignatureConfig cfg : signatureConfigMap) {
            if (data.getId().equals(cfg.getId())) 
                return false;
        }
        return true;
    }

    public boolean hasSignatureConfig(String id) {
        return null != getSignatureConfig(id);
    }

    /**
     * Linear search under the set's lock; the first config whose id equals the argument is
     * returned, and null means none.
     */
    public SignatureConfig getSignatureConfig(String id) {
        synchronized (signatureConfigMap) {
            for (SignatureConfig cfg : signatureConfigMap) {
                if (cfg.getId().equals(id)) {
                    return cfg;
                }
            }
            return null;
        }
    }

    public boolean hasSignature(String id) {
        return null != getSignature(id);
    }

    /**
     * Same linear search over the signature set; with duplicate ids, whichever the HashSet
     * iterates first is returned.
     */
    public SignatureData getSignature(String id) {
        synchronized (signatureMap) {
            for (SignatureData sig : signatureMap) {
                if (sig.getId().equals(id)) {
                    return sig;
                }
            }
            return null;
        }
    }

    /**
     * Removes through the iterator so the set is not modified while it is being iterated; only the
     * first matching entry is removed.
     */
    public boolean removeSignature(String id) {
        synchronized (getSignatureMap()) {
            Iterator<SignatureData> i = getSignatureMap().iterator();
            while (i.hasNext()) {
                SignatureData sig = i.next();
                if (sig.getId().equals(id)) {
                    i.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Not checked against the readonly flag, unlike storeText; only the first annotation with that
     * id is removed.
     */
    public boolean removeAnnotation(String id) {
        synchronized (getAnnotationMap()) {
            Iterator<AnnotationData> i = getAnnotationMap().iterator();
            while (i.hasNext()) {
                AnnotationData anno = i.next();
                if (anno.getId().equals(id)) {
                    i.remove();
                    return true;
                }
            }
            return false;
        }
    }

     /**
      * The quick empty check runs before the lock; after it, one non-empty entry is enough to
      * return true.
      */
     public boolean hasBeenSigned() {
        if (signatureMap.isEmpty())
            return false;

        synchronized (signatureMap) {
            for (SignatureData data : signatureMap) {
                if (!data.isEmpty())
                    return true;
            }
            return false;
        }
    }

    /**
     * Fails as soon as any required config has no signature entry with its id; presence alone
     * passes that check, and the second loop then still needs at least one non-empty entry
     * anywhere.
     */
    public boolean hasBeenSignedRequired() {
        if (signatureMap.isEmpty())
            return false;
         
        // The config lock is taken first and hasSignature then locks signatureMap inside it, the
        // same order clearSignatures uses.
        synchronized (signatureConfigMap) {
            for (SignatureConfig cfg : signatureConfigMap) {                
                if(BooleanUtils.isTrue(cfg.getRequired()) && !hasSignature(cfg.getId()) )
                    return false;
            }
        }
        
        synchronized (signatureMap) {
            for (SignatureData data : signatureMap) {
                if (!data.isEmpty())
                    return true;
            }
            return false;
        }
    }

    /**
     * Stricter than hasBeenSignedRequired: every config, optional ones included, needs an entry,
     * and every entry must be filled.
     */
    public boolean hasBeenSignedCompletely() {
        if (getSignatureMap().isEmpty())
            return false;

        // Are all required & non-required signature configs actually signed or added?
        synchronized (signatureConfigMap) {
            for (SignatureConfig cfg : signatureConfigMap) {
                if (!hasSignature(cfg.getId())) {
                    return false;
                }
            }
        }

        // Are all existing signatures actually filled?
        synchronized (signatureMap) {
            for (SignatureData data : signatureMap) {
                if (data.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Kept as a second name for hasRequiredLeftUnfilled; both return the same value.
     */
    public boolean hasRequired() {
        return hasRequiredLeftUnfilled();
    }

    /**
     * True when at least one annotation is not marked readonly; a null readonly flag counts as
     * editable, and an empty annotation set gives false.
     */
    public boolean isAusfuellbar() {
        for (AnnotationData data : annotationMap) {
            if (null != data.getReadonly() && data.getReadonly())
                continue;

            return true;
        }
        return false;
    }

    /**
     * For each required annotation config it looks for data with the same id. No data means
     * unfilled. Checkbox and radio data pass when the text is "true" or when any annotation with
     * the same field reference is not "Off"; e.g. a group whose entries are "Off" and "Yes"
     * passes. Other types pass when the trimmed text is not empty. The first unfilled required
     * config ends the scan with true.
     */
    public boolean hasRequiredLeftUnfilled() {
        synchronized (annotationConfigMap) {
            for (AnnotationConfiguration cfg : annotationConfigMap) {
                if (BooleanUtils.isTrue(cfg.getRequired())) {
                    boolean hasData = false;
                    synchronized (annotationMap) {
                        for (AnnotationData data : annotationMap) {
                            if (!data.getId().equals(cfg.getId()))
                                continue;
                            hasData = true;

                            if ((cfg.getType().equalsIgnoreCase("checkbox"))
                                    || (cfg.getType().equalsIgnoreCase("radio"))) {
                                if (!data.getText().equalsIgnoreCase("true")) {
                                    // Search the same radio group for a selected value: the store keeps "Off" for an
                                    // unticked box and the on-state ("true", "Yes" or the export value) for a ticked one
                                    String fieldname = data.getPosition().getFieldref();
                                    boolean selected = false;
                                    for (AnnotationData dataPair : annotationMap) {
                                        if (!dataPair.getPosition().getFieldref().equalsIgnoreCase(fieldname))
                                            continue;
                                        if (!dataPair.getText().equalsIgnoreCase("Off")){
                                                selected = true;
                                                break;
                                            }
                                    }
                                    if (!selected)
                                        return true;
                                }
                            } else {
                                if (data.getText().trim().equals(""))
                                    return true;
                            }
                            // Only the first data entry with the config's id is examined; later
                            // entries with the same id are ignored.
                            break;
                        }
                    }
                    if (!hasData)
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks readonly first, then whether the stored document type can be signed, and only then
     * changes anything.
     */
    public void moveSignature(String signatureid, PagePosition position) throws DocumentStoreException {

            if (isReadonly()) {
                throw new DocumentStoreException(
                        "Dokumente von diesem Type k\u00f6nnen nicht ver\u00e4ndert werden.");
            }
            if (!getDocumentStorage().getDocumentType().isCanbesigned()) {
                throw new DocumentStoreException(
                        "Dokumente von diesem Type k\u00f6nnen nicht unterschrieben werden.");
            }
            if (position != null) {
                SignatureData signature = getSignature(signatureid);
                // The caller's position is copied field by field into a new object, so later
                // changes to the argument do not reach the stored signature.
                PagePosition posi = new PagePosition();
                posi.setFieldref(position.getFieldref());
                posi.setH(position.getH());
                posi.setPage(position.getPage());
                posi.setW(position.getW());
                posi.setX0(position.getX0());
                posi.setY0(position.getY0());
                signature.setPosition(posi);
            }
            else {
                // A null position means the signature is taken off the document rather than moved.
                removeSignature(signatureid);
            }
    }

    /**
     * Clears the read and edit flags and all filled signatures, annotations and images; configs,
     * thumbnails and the signed byte arrays stay as they are.
     */
    public void reset() {
        hasbeenread = false;
        hasbeenchanged = false;
        hasbeenedited = false;

        signatureMap.clear();
        annotationMap.clear();
        imageMap.clear();
    }

    /**
     * Hashes the signed bytes when they exist so the checksum follows the latest signed version;
     * otherwise the storage computes it from its own content.
     */
    public String calcChecksum() {
        return getSignedDocument() == null ? getDocumentStorage().getChecksum() 
                : getDocumentStorage().getChecksum(getSignedDocument());
    }

    /**
     * Sorts by product name followed by display name, case-insensitively, with null names as empty
     * strings; e.g. product "Kfz" and name "Antrag" compare as "KfzAntrag". Two different
     * documents with equal names compare as 0.
     */
    @Override
    public int compareTo(Document other) {
        if(other == this) {
            return 0;
        }

        String productname = product == null ? "" : product.getDisplaynameNullAsEmpty();
        String otherproductname = other.product == null ? "" : other.product.getDisplaynameNullAsEmpty();

        return (productname + getDisplaynameNullAsEmpty()).compareToIgnoreCase(
                otherproductname + other.getDisplaynameNullAsEmpty());
    }

    public String getDisplaynameNullAsEmpty() {
        return displayname == null ? "" : displayname;
    }

    /**
     * Checks the document supports the biPRO workflow. Means it can be signed, is not readonly and has at least one
     * signature config with unique ids
     *
     * @return true if biPRO document, otherwise false
     */
    public boolean isBiPRO() {
        // A missing document type is treated the same as a type that cannot be signed.
        if (getDocumentStorage().getDocumentType() == null
                || !getDocumentStorage().getDocumentType().isCanbesigned()) {
            return false;
        }
        if (isReadonly()) {
            return false;
        }

        // Inside a BiPRO document there can't be two or more identical IDs.
        int doubleId = 0;
        // Configs are put into a map keyed by id while the loop counts them; if the map ends up
        // smaller than the count, two configs shared an id. E.g. three configs with ids a, b, a
        // give a count of 3 but a map size of 2, so false.
        TreeMap<String, SignatureConfig> set = new TreeMap<String, SignatureConfig>();
        for (SignatureConfig sig : getSignatureConfigMap()) {
            set.put(sig.getId(), sig);
            doubleId++;
        }
        // With no configs the count and size are both 0, so the size check decides and the result
        // is false.
        boolean result = (doubleId == set.size()) ? (getSignatureConfigMap().size() > 0) : false;
        return result;
    }

    /**
     * Checks the document is a form. Means it is not readonly and has at least one annotation config
     *
     * @return true if form document, otherwise false
     */
    public boolean isFormular() {
        if (isReadonly()) {
            return false;
        }
        return (getAnnotationConfigMap().size() > 0);
    }

    /**
     * Checks the document support signatures
     *
     * @return true if configurations for signatures available, otherwise false
     */
    public boolean isPreConfiguredSignatures() {
        return (signatureConfigMap.size() > 0);
    }

    /**
     * Returns null instead of throwing when no storage is attached.
     */
    public String getUploadedFileName() {
        return (getDocumentStorage() != null) ? getDocumentStorage().getUploadedFileName() : null;
    }

    public boolean hasAnnotationConfig(String id) {
        return null != getAnnotationConfig(id);
    }

    /**
     * Not synchronized, unlike getSignatureConfig; the first config with an equal id is returned.
     */
    public AnnotationConfiguration getAnnotationConfig(String id) {
        for (AnnotationConfiguration cfg : annotationConfigMap) {
            if (cfg.getId().equals(id)) {
                return cfg;
            }
        }
        return null;
    }

    public boolean hasAnnotation(String id) {
        return null != getAnnotation(id);
    }

    public AnnotationData getAnnotation(String id) {
        for (AnnotationData sig : annotationMap) {
            if (sig.getId().equals(id)) {
                return sig;
            }
        }
        return null;
    }

    /**
     * The file name is lowercased, but each type's extension is compared as stored; types are
     * tried in ALL_TYPES order and the first match wins, null when none matches.
     */
    public DocumentType determineDocumentType(String filename) {
        for (DocumentType type : DocumentType.ALL_TYPES) {
            if (filename.toLowerCase().endsWith('.' + type.getFile_extension())) {
                return type;
            }
        }
        return null;
    }

    /**
     * An empty array counts the same as no signed document.
     */
    public boolean hasSignedDocument() {
        return getSignedDocument() != null && getSignedDocument().length > 0;
    }

    public boolean hasSignedDocumentWithoutBioData() {
        return getSignedDocumentWithoutBioData() != null && getSignedDocumentWithoutBioData().length > 0;
    }

    public void clearSignatures() {
        // TODO add better bioignature delete
        // signatureConfigMap before signatureMap, as in hasBeenSignedRequired and hasBeenSignedCompletely
        synchronized (signatureConfigMap) {
        synchronized (signatureMap) {
            // Works on an array copy so entries can be nulled while walking it. Entries with a
            // config become null and are dropped; entries without a config stay but are cleared.
            Object[] temp = signatureMap.toArray();
            for (int i = 0; i < temp.length; i++) {
                SignatureData elem = (SignatureData) temp[i];
                SignatureConfig cfg = getSignatureConfig(elem.getId());
                if (null != cfg) {
                    temp[i] = null;   // don't clear, just remove
                } else {
                    elem.clear();
                }
            }
            // The old set is emptied and a new set built from the array replaces it; the nulled
            // slots go into the new set as one null element, which is removed right after.
            signatureMap.clear();
            Set<SignatureData> remaining = new HashSet<SignatureData>();
            for (Object e : temp) {
                remaining.add((SignatureData)e);
            }
            setSignatureMap(remaining);
            signatureMap.removeAll(Collections.singleton(null)); // remove the removed ones
        }
        }
        // The signed outputs no longer match the cleared signatures, so both byte arrays are
        // dropped.
        setSignedDocument(null);
        setSignedDocumentWithoutBioData(null);
    }

    /**
     * Appends a dot and the type's extension unless the name already ends with it; e.g. "Vertrag"
     * with a pdf type becomes "Vertrag.pdf". With no type the extension is just "." and only that
     * dot is added.
     */
    public String getDisplayNameWithExtension() {
        String name = getDisplayname();
        DocumentType documentType = getDocumentStorage().getDocumentType();
        String extension = '.' +  ((documentType != null) ?documentType.getFile_extension():"");
        return name.endsWith(extension) ? name : name + extension;
    }


    /**
     * Reads the first bytes of the stored file and compares them with the claimed type's header; a
     * type not handled below always passes.
     */
    public boolean validateDocumentType(DocumentType docType) throws IOException, DocumentStoreException {

        if (docType.isPDF()) { // PDF
            // ISO-8859-1 maps each byte to the char with the same value, so the chars read can be
            // compared byte for byte with the expected header.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.createInputStream(), "ISO-8859-1"));
            char cbuf[] = new char[4];
            reader.read(cbuf,0,4);
            reader.close();

            if(!Arrays.equals(cbuf, "%PDF".toCharArray())){
                Log.jlog.error("validateDocumentType failed for "+docType.getFile_extension()+". Header %PDF not found!"+new String(cbuf));
                return false;
            }
        } else if (docType.isPNG()) {    // PNG
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.createInputStream(), "ISO-8859-1"));
            char cbuf[] = new char[8];
            reader.read(cbuf,0,8);
            reader.close();

            // Compared against the standard eight-byte PNG signature.
            if(!Arrays.equals(cbuf, "\u0089PNG\r\n\u001a\n".toCharArray())){
                Log.jlog.error("validateDocumentType failed for "+docType.getFile_extension()+". Header 137 80 78 71 13 10 26 10 not found!"+new String(cbuf));
                return false;
            }
        } else if (docType.isBMP()) {    // Windows Bitmap
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.createInputStream(), "ISO-8859-1"));
            // Only two chars are read into an eight-char array whose other slots stay zero, which
            // is why the expected array is "BM" followed by six zeros.
            char cbuf[] = new char[8];
            reader.read(cbuf,0,2);
            reader.close();

            if(!Arrays.equals(cbuf, new char[] {'B', 'M', 0, 0, 0, 0, 0, 0})){
                Log.jlog.error("validateDocumentType failed for "+docType.getFile_extension()+". Header BM not found!"+new String(cbuf));
                return false;
            }
        } else if (docType.isTIF()) {    // TIFF
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.createInputStream(), "ISO-8859-1"));
            char cbuf[] = new char[2];

            // The second read overwrites the first two bytes with bytes three and four, which hold
            // 42 in either byte order depending on the byte-order mark, hence the two accepted
            // arrays.
            reader.read(cbuf,0,2);
            reader.read(cbuf,0,2);
            reader.close();

            if(!Arrays.equals(cbuf, new char[] {'*', 0}) && !Arrays.equals(cbuf, new char[] {0, '*'})){
                Log.jlog.error("validateDocumentType failed for "+docType.getFile_extension()+". Header Version 42 not found!"+new String(cbuf));
                return false;
            }
        } else if (docType.isGIF()) {    // GIF
            // This reader uses the platform default charset; "GIF" is plain ASCII, so the three
            // chars are compared directly.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.createInputStream()));
            char cbuf[] = new char[3];

            reader.read(cbuf,0,3);
            reader.close();

            if(!Arrays.equals(cbuf, "GIF".toCharArray())){
                Log.jlog.error("validateDocumentType failed for "+docType.getFile_extension()+". Header GIF not found!"+new String(cbuf));
                return false;
            }
        } else if (docType.isJPEG()) {    // JPEG
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.createInputStream(), "ISO-8859-1"));
            char cbuf[] = new char[3];

            reader.read(cbuf,0,3);
            reader.close();

            // Checks the three leading bytes that every JPEG file shares.
            if(!Arrays.equals(cbuf, new char[] {'\u00ff', '\u00d8', '\u00ff'})){
                Log.jlog.error("validateDocumentType failed for "+docType.getFile_extension()+". Header 0xffe0 not found!"+new String(cbuf));
                return false;
            }
        }
        return true;
    }

    /**
     * False when no storage is attached, otherwise the storage's own completion flag.
     */
    public boolean isUploadCopmpleted() {
        return (this.getDocumentStorage() != null && this.getDocumentStorage().isComplete());
    }

    @Override
    public String toString() {
        // Calls the computed isMustbesigned, so printing a document runs the signature counting
        // over its sets.
        return "Document(dbid=" + this.getDbid() + "" + this.getId() + ", documentStorage="
                + this.getDocumentStorage() + ", signedDocument="
                + Arrays.toString(this.getSignedDocument())
                + ", signedDocumentWithoutBioData="
                + Arrays.toString(this.getSignedDocumentWithoutBioData())
                + ", pageThumbNails=" + this.getPageThumbNails()
                + ", signatureConfigMap=" + this.getSignatureConfigMap() + ", signatureMap="
                + this.getSignatureMap() + ", annotationMap=" + this.getAnnotationMap()
                + ", annotationConfigMap=" + this.getAnnotationConfigMap() + ", imageMap="
                + this.getImageMap() + ", displayname=" + this.getDisplayname()
                + ", mustbesigned=" + this.isMustbesigned() + ", mustberead="
                + this.isMustberead() + ", hasbeenread=" + this.isHasbeenread()
                + ", hasbeenchanged=" + this.isHasbeenchanged() + ", hasbeenedited="
                + this.isHasbeenedited() + ", isUserAusgefuellt=" + this.isUserAusgefuellt()
                + ", readonly=" + this.isReadonly() + ", canWriteInAppendMode="
                + this.isCanWriteInAppendMode() + ", mustbereadText=" + this.getMustbereadText()
                + ", cryptUserPassword=" + this.getCryptUserPassword() + ", cryptOwnerPassword="
                + this.getCryptOwnerPassword() + ", ownerPasswordForReading="
                + this.getOwnerPasswordForReading() + ", product=" + this.getProduct()
                + ", additionalInfo=" + this.getAdditionalInfo() + ", numberOfPages="
                + this.getNumberOfPages() + ", ratios=" + this.getRatios()
                + ", maybedeletedbyuser=" + this.isMaybedeletedbyuser() + ", uploadedByUser="
                + this.isUploadedByUser() + ", allowFormEditing=" + this.getAllowFormEditing()
                + ", hasSignedSignatureFields=" + this.isHasSignedSignatureFields() + ")";
    }

    @SuppressWarnings("all")
    public Long getDbid() {
        return this.dbid;
    }

    @SuppressWarnings("all")
    public void setDbid(final Long dbid) {
        this.dbid = dbid;
    }

    @SuppressWarnings("all")
    public void setId(final String id) {
        this.id = id;
    }

    @SuppressWarnings("all")
    public String getId() {
        return this.id;
    }

    @SuppressWarnings("all")
    public void setDocumentStorage(final DocumentStorage documentStorage) {
        this.documentStorage = documentStorage;
    }

    @SuppressWarnings("all")
    public DocumentStorage getDocumentStorage() {
        return this.documentStorage;
    }

    @SuppressWarnings("all")
    public void setSignedDocument(final byte[] signedDocument) {
        this.signedDocument = signedDocument;
    }

    @SuppressWarnings("all")
    public byte[] getSignedDocument() {
        return this.signedDocument;
    }

    @SuppressWarnings("all")
    public void setSignedDocumentWithoutBioData(final byte[] signedDocumentWithoutBioData) {
        this.signedDocumentWithoutBioData = signedDocumentWithoutBioData;
    }

    @SuppressWarnings("all")
    public byte[] getSignedDocumentWithoutBioData() {
        return this.signedDocumentWithoutBioData;
    }

    @SuppressWarnings("all")
    public List<ImageStorage> getPageThumbNails() {
        return this.pageThumbNails;
    }

    @SuppressWarnings("all")
    public void setPageThumbNails(final List<ImageStorage> pageThumbNails) {
        this.pageThumbNails = pageThumbNails;
    }

    @SuppressWarnings("all")
    public Set<SignatureConfig> getSignatureConfigMap() {
        return this.signatureConfigMap;
    }

    @SuppressWarnings("all")
    public void setSignatureConfigMap(final Set<SignatureConfig> signatureConfigMap) {
        this.signatureConfigMap = signatureConfigMap;
    }

    /**
     * Methods that lock signatureMap lock whatever set this returns, so a set installed by
     * setSignatureMap becomes the new lock object.
     */
    @SuppressWarnings("all")
    public Set<SignatureData> getSignatureMap() {
        return this.signatureMap;
    }

    /**
     * clearSignatures uses this setter to install its rebuilt set, replacing the collection object
     * rather than its contents.
     */
    @SuppressWarnings("all")
    public void setSignatureMap(final Set<SignatureData> signatureMap) {
        this.signatureMap = signatureMap;
    }

    @SuppressWarnings("all")
    public Set<AnnotationData> getAnnotationMap() {
        return this.annotationMap;
    }

    @SuppressWarnings("all")
    public void setAnnotationMap(final Set<AnnotationData> annotationMap) {
        this.annotationMap = annotationMap;
    }

    @SuppressWarnings("all")
    public Set<AnnotationConfiguration> getAnnotationConfigMap() {
        return this.annotationConfigMap;
    }

    @SuppressWarnings("all")
    public void setAnnotationConfigMap(final Set<AnnotationConfiguration> annotationConfigMap) {
        this.annotationConfigMap = annotationConfigMap;
    }

    @SuppressWarnings("all")
    public Set<ImageAnnotationData> getImageMap() {
        return this.imageMap;
    }

    @SuppressWarnings("all")
    public void setImageMap(final Set<ImageAnnotationData> imageMap) {
        this.imageMap = imageMap;
    }

    @SuppressWarnings("all")
    public String getDisplayname() {
        return this.displayname;
    }

    @SuppressWarnings("all")
    public void setDisplayname(final String displayname) {
        this.displayname = displayname;
    }

    @SuppressWarnings("all")
    public boolean isMustberead() {
        return this.mustberead;
    }

    @SuppressWarnings("all")
    public void setMustberead(final boolean mustberead) {
        this.mustberead = mustberead;
    }

    @SuppressWarnings("all")
    public boolean isHasbeenread() {
        return this.hasbeenread;
    }

    @SuppressWarnings("all")
    public void setHasbeenread(final boolean hasbeenread) {
        this.hasbeenread = hasbeenread;
    }

    @SuppressWarnings("all")
    public boolean isHasbeenchanged() {
        return this.hasbeenchanged;
    }

    @SuppressWarnings("all")
    public void setHasbeenchanged(final boolean hasbeenchanged) {
        this.hasbeenchanged = hasbeenchanged;
    }

    @SuppressWarnings("all")
    public boolean isHasbeenedited() {
        return this.hasbeenedited;
    }

    @SuppressWarnings("all")
    public void setHasbeenedited(final boolean hasbeenedited) {
        this.hasbeenedited = hasbeenedited;
    }

    @SuppressWarnings("all")
    public boolean isUserAusgefuellt() {
        return this.isUserAusgefuellt;
    }

    @SuppressWarnings("all")
    public void setUserAusgefuellt(final boolean isUserAusgefuellt) {
        this.isUserAusgefuellt = isUserAusgefuellt;
    }

    /**
     * Checked by every mutator that throws on readonly documents and by isBiPRO, isFormular and
     * isOnlyOptionalMustBeSigned.
     */
    @SuppressWarnings("all")
    public boolean isReadonly() {
        return this.readonly;
    }

    @SuppressWarnings("all")
    public void setReadonly(final boolean readonly) {
        this.readonly = readonly;
    }

    @SuppressWarnings("all")
    public boolean isCanWriteInAppendMode() {
        return this.canWriteInAppendMode;
    }

    @SuppressWarnings("all")
    public void setCanWriteInAppendMode(final boolean canWriteInAppendMode) {
        this.canWriteInAppendMode = canWriteInAppendMode;
    }

    @SuppressWarnings("all")
    public String getMustbereadText() {
        return this.mustbereadText;
    }

    @SuppressWarnings("all")
    public void setMustbereadText(final String mustbereadText) {
        this.mustbereadText = mustbereadText;
    }

    @SuppressWarnings("all")
    public String getCryptUserPassword() {
        return this.cryptUserPassword;
    }

    @SuppressWarnings("all")
    public void setCryptUserPassword(final String cryptUserPassword) {
        this.cryptUserPassword = cryptUserPassword;
    }

    @SuppressWarnings("all")
    public String getCryptOwnerPassword() {
        return this.cryptOwnerPassword;
    }

    @SuppressWarnings("all")
    public void setCryptOwnerPassword(final String cryptOwnerPassword) {
        this.cryptOwnerPassword = cryptOwnerPassword;
    }

    @SuppressWarnings("all")
    public String getOwnerPasswordForReading() {
        return this.ownerPasswordForReading;
    }

    @SuppressWarnings("all")
    public void setOwnerPasswordForReading(final String ownerPasswordForReading) {
        this.ownerPasswordForReading = ownerPasswordForReading;
    }

    @SuppressWarnings("all")
    public Product getProduct() {
        return this.product;
    }

    @SuppressWarnings("all")
    public void setProduct(final Product product) {
        this.product = product;
    }

    @SuppressWarnings("all")
    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    @SuppressWarnings("all")
    public void setAdditionalInfo(final String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @SuppressWarnings("all")
    public int getNumberOfPages() {
        return this.numberOfPages;
    }

    @SuppressWarnings("all")
    public void setNumberOfPages(final int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    @SuppressWarnings("all")
    public String getRatios() {
        return this.ratios;
    }

    @SuppressWarnings("all")
    public void setRatios(final String ratios) {
        this.ratios = ratios;
    }

    @SuppressWarnings("all")
    public boolean isMaybedeletedbyuser() {
        return this.maybedeletedbyuser;
    }

    @SuppressWarnings("all")
    public void setMaybedeletedbyuser(final boolean maybedeletedbyuser) {
        this.maybedeletedbyuser = maybedeletedbyuser;
    }

    @SuppressWarnings("all")
    public boolean isUploadedByUser() {
        return this.uploadedByUser;
    }

    @SuppressWarnings("all")
    public void setUploadedByUser(final boolean uploadedByUser) {
        this.uploadedByUser = uploadedByUser;
    }

    /**
     * A Boolean rather than a boolean, so null stays distinguishable from an explicit false.
     */
    @SuppressWarnings("all")
    public Boolean getAllowFormEditing() {
        return this.allowFormEditing;
    }

    @SuppressWarnings("all")
    public void setAllowFormEditing(final Boolean allowFormEditing) {
        this.allowFormEditing = allowFormEditing;
    }

    /**
     * Stored as a plain flag; nothing in this class derives it from the signature sets.
     */
    @SuppressWarnings("all")
    public boolean isHasSignedSignatureFields() {
        return this.hasSignedSignatureFields;
    }

    @SuppressWarnings("all")
    public void setHasSignedSignatureFields(final boolean hasSignedSignatureFields) {
        this.hasSignedSignatureFields = hasSignedSignatureFields;
    }
}
