/*
 * Stores one signature field of a document as a JPA entity that is also bound to XML under the
 * root element signatur. It holds the page position, the captured strokes as a list of
 * SignatureLine rows, an optional bitmap and encrypted form, the device, server and document
 * metadata, and layout and styling attributes. The strokes belong to this entity: they are loaded
 * eagerly and are persisted, merged and removed with it. clean() strips identifying and timing
 * data but keeps stroke shapes and bitmap, while clear() empties the captured signature but keeps
 * the field's layout. Equality and hash code rest only on the string id.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement(name = "signatur")
public class SignatureData implements Serializable, ICommonAnnotationData {
    private static final long serialVersionUID = 1L;

    /**
     * Generated database key; it plays no part in equals or hashCode, so an unsaved instance and a
     * stored one with the same id compare equal.
     */
    @Id
    @GeneratedValue
    private Long dbid;

    @Embedded
    private PagePosition position;

    @Column(length = 200)
    @Size(max = 200)
    private String imei;

    /**
     * Business identifier and the sole input to equals and hashCode, so it must be set before an
     * instance is compared or put in a hash-based collection; it is separate from dbid.
     */
    @Column(length = 500)
    @Size(max = 500)
    private String id;

    @Column(length = 500)
    @Size(max = 500)
    private String servertimestamp;

    private Integer baseline;

    @Embedded
    private GPSData location;

    @Column(length = 1024)
    @Size(max = 1024)
    private String dokumentchecksum;

    @Column(length = 1000)
    @Size(max = 1000)
    private String dokumentname;

    @Column(length = 1000)
    @Size(max = 1000)
    private String useragent;

    @Column(length = 100)
    @Size(max = 100)
    private String clientip;

    @Column(length = 100)
    @Size(max = 100)
    private String serverip;

    @Column(length = 500)
    @Size(max = 500)
    private String servername;

    private String clientplatform;

    private String clienttimestamp;

    @Column(length = 500)
    @Size(max = 500)
    private String transaktionsnummer;

    /**
     * Starts as an empty list, so getLines() is non-null until setLines(null) is called. Because
     * of orphanRemoval, a line taken out of this list, as clear() does, has its row deleted when
     * the change is flushed.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SignatureLine> lines = new ArrayList<>();

    @Column(length = 500)
    @Size(max = 500)
    private String clientid;

    @Column
    private Boolean moveable;

    @Column(length = 500)
    @Size(max = 500)
    private String signer;

    @Column(length = 500)
    @Size(max = 500)
    private String signerContactData;

    private Boolean required;

    private String font;

    private Integer maxlen;

    @Column(length = 32000)
    @Size(max = 32000)
    private String script;

    @Column(length = 100)
    @Size(max = 100)
    private String backgroundcolor;

    @Column(length = 100)
    @Size(max = 100)
    private String bordercolor;

    @Column(length = 100)
    @Size(max = 100)
    private String bordersize;

    @Column(length = 100)
    @Size(max = 100)
    private String borderstyle;

    @Column(length = 10000)
    @Size(max = 10000)
    private String quickinfo;

    @Column(length = 200)
    @Size(max = 200)
    private String visibility;

    @Column(length = 200)
    @Size(max = 200)
    private String textcolor;

    @Column(length = 200)
    @Size(max = 200)
    private String textalign;

    @Column
    private Integer posindex;

    /**
     * Starts false and becomes true only through clean() or setCleaned; clear() leaves it
     * unchanged.
     */
    private Boolean cleaned = false;

    /**
     * Like signatureBitmap below, this may hold up to a million characters, and both are written
     * out in full by toString().
     */
    @Column(length = 1000000)
    @Size(max = 1000000)
    private String signatureDataEncrypted;

    @Column(length = 1000000)
    @Size(max = 1000000)
    private String signatureBitmap;

    /**
     * Not persisted, so it is null after the entity is loaded until setSignatureInfo is called;
     * clean() and clear() both reset it to null.
     */
    @Transient
    private SignatureInfo signatureInfo;

    /**
     * Joins four client fields in a fixed order. String concatenation writes a null field as the
     * text null, so after clean(), which nulls all four, the result is
     * ip:null,ua:null,platform:null,id:null.
     */
    public String getDeviceId() {
        return "ip:" + clientip + ",ua:" + useragent + ",platform:" + clientplatform + ",id:" + clientid;
    }

    /**
     * Drops client, server and document metadata, the location, the encrypted data and the
     * statistics, zeroes timing and pressure on every stroke, then sets cleaned. Stroke
     * coordinates, the bitmap, servertimestamp, transaktionsnummer, signer data and all layout
     * fields are kept, so isEmpty() gives the same answer before and after.
     */
    public void clean() {
        location = null;
        imei = null;
        serverip = null;
        servername = null;
        clientplatform = null;
        clienttimestamp = null;
        clientid = null;
        clientip = null;
        useragent = null;
        dokumentname = null;
        dokumentchecksum = null;
        // Each line object in the list is changed in place and none is removed, so the stroke
        // count and the four coordinate values stay as they were.
        for (SignatureLine line : lines) {
            line.setPressure(0);
            line.setT(0);
        }
        signatureDataEncrypted = null;
        signatureInfo = null;
        cleaned = true;
    }

    @Transient
    public boolean isEmpty() {
        return (getLines() == null || getLines().size() == 0)
                && (getSignatureBitmap() == null || getSignatureBitmap().length() == 0);
    }

    public SignatureInfo getSignatureInfo() {
        return signatureInfo;
    }

    public void setSignatureInfo(SignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    /**
     * Empties the captured signature while keeping the field: strokes, bitmap, encrypted data,
     * statistics, signer data, servertimestamp, baseline, transaktionsnummer and all capture
     * metadata are removed. id, dbid, posindex, the position object and every styling attribute
     * are kept, and cleaned is not changed.
     */
    public void clear() {
        // Empties the existing list in place rather than replacing it, so orphan removal deletes
        // the old line rows; this requires lines to be non-null.
        getLines().clear();
        imei = null;
        servertimestamp = null;
        baseline = null;
        location = null;
        dokumentchecksum = null;
        dokumentname = null;
        useragent = null;
        clientip = null;
        serverip = null;
        servername = null;
        clientplatform = null;
        clienttimestamp = null;
        transaktionsnummer = null;
        clientid = null;
        signer = null;
        signerContactData = null;
        // A position is optional; when one is present, only its field reference is dropped and the
        // rest of its placement stays.
        if (position != null) {
            position.setFieldref(null);
        }
        signatureBitmap = null;
        signatureDataEncrypted = null;
        signatureInfo = null;
    }

    /**
     * Compares only the id strings; an object of any other type, or null, gives false. Two records
     * with the same id but different strokes are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof SignatureData) {
            return id.equals(((SignatureData) other).id);
        } else {
            return false;
        }
    }

    /**
     * Kept consistent with equals by deriving it from id alone.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Lists every field, including the full line list and the encrypted data and bitmap of up to a
     * million characters each, so the result can be very long.
     */
    @Override
    public String toString() {
        return "SignatureData(dbid=" + this.getDbid() + ", position=" + this.getPosition() + ", imei="
                + this.getImei() + ", id=" + this.getId() + ", servertimestamp=" + this.getServertimestamp()
                + ", baseline=" + this.getBaseline() + ", location=" + this.getLocation() + ", dokumentchecksum="
                + this.getDokumentchecksum() + ", dokumentname=" + this.getDokumentname() + ", useragent="
                + this.getUseragent() + ", clientip=" + this.getClientip() + ", serverip=" + this.getServerip()
                + ", servername=" + this.getServername() + ", clientplatform=" + this.getClientplatform()
                + ", clienttimestamp=" + this.getClienttimestamp() + ", transaktionsnummer="
                + this.getTransaktionsnummer() + ", lines=" + this.getLines() + ", clientid=" + this.getClientid()
                + ", moveable=" + moveable + ", signer=" + this.getSigner() + ", signerContactData="
                + this.getSignerContactData() + ", required=" + this.getRequired() + ", font=" + this.getFont()
                + ", maxlen=" + this.getMaxlen() + ", script=" + this.getScript() + ", backgroundcolor="
                + this.getBackgroundcolor() + ", bordercolor=" + this.getBordercolor() + ", bordersize="
                + this.getBordersize() + ", borderstyle=" + this.getBorderstyle() + ", quickinfo="
                + this.getQuickinfo() + ", visibility=" + this.getVisibility() + ", textcolor=" + this.getTextcolor()
                + ", textalign=" + this.getTextalign() + ", posindex=" + this.getPosindex() + ", cleaned="
                + this.getCleaned() + ", signatureDataEncrypted=" + this.getSignatureDataEncrypted()
                + ", signatureBitmap=" + this.getSignatureBitmap() + ", signatureInfo=" + this.getSignatureInfo() + ")";
    }

    public Long getDbid() {
        return this.dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    /**
     * Implements the interface getter, as getId and getPosindex do.
     */
    @Override
    public PagePosition getPosition() {
        return this.position;
    }

    public void setPosition(PagePosition position) {
        this.position = position;
    }

    public String getImei() {
        return this.imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServertimestamp() {
        return this.servertimestamp;
    }

    public void setServertimestamp(String servertimestamp) {
        this.servertimestamp = servertimestamp;
    }

    public Integer getBaseline() {
        return this.baseline;
    }

    public void setBaseline(Integer baseline) {
        this.baseline = baseline;
    }

    public GPSData getLocation() {
        return this.location;
    }

    public void setLocation(GPSData location) {
        this.location = location;
    }

    public String getDokumentchecksum() {
        return this.dokumentchecksum;
    }

    public void setDokumentchecksum(String dokumentchecksum) {
        this.dokumentchecksum = dokumentchecksum;
    }

    public String getDokumentname() {
        return this.dokumentname;
    }

    public void setDokumentname(String dokumentname) {
        this.dokumentname = dokumentname;
    }

    public String getUseragent() {
        return this.useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public String getClientip() {
        return this.clientip;
    }

    public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public String getServerip() {
        return this.serverip;
    }

    public void setServerip(String serverip) {
        this.serverip = serverip;
    }

    public String getServername() {
        return this.servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getClientplatform() {
        return this.clientplatform;
    }

    public void setClientplatform(String clientplatform) {
        this.clientplatform = clientplatform;
    }

    public String getClienttimestamp() {
        return this.clienttimestamp;
    }

    public void setClienttimestamp(String clienttimestamp) {
        this.clienttimestamp = clienttimestamp;
    }

    public String getTransaktionsnummer() {
        return this.transaktionsnummer;
    }

    public void setTransaktionsnummer(String transaktionsnummer) {
        this.transaktionsnummer = transaktionsnummer;
    }

    public List<SignatureLine> getLines() {
        return this.lines;
    }

    /**
     * Replaces the list reference itself, so clear() and clean() afterwards work on whichever list
     * was passed here.
     */
    public void setLines(List<SignatureLine> lines) {
        this.lines = lines;
    }

    public String getClientid() {
        return this.clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getSigner() {
        return this.signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public String getSignerContactData() {
        return this.signerContactData;
    }

    public void setSignerContactData(String signerContactData) {
        this.signerContactData = signerContactData;
    }

    public Boolean getRequired() {
        return this.required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getFont() {
        return this.font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public Integer getMaxlen() {
        return this.maxlen;
    }

    public void setMaxlen(Integer maxlen) {
        this.maxlen = maxlen;
    }

    public String getScript() {
        return this.script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getBackgroundcolor() {
        return this.backgroundcolor;
    }

    public void setBackgroundcolor(String backgroundcolor) {
        this.backgroundcolor = backgroundcolor;
    }

    public String getBordercolor() {
        return this.bordercolor;
    }

    public void setBordercolor(String bordercolor) {
        this.bordercolor = bordercolor;
    }

    public String getBordersize() {
        return this.bordersize;
    }

    public void setBordersize(String bordersize) {
        this.bordersize = bordersize;
    }

    public String getBorderstyle() {
        return this.borderstyle;
    }

    public void setBorderstyle(String borderstyle) {
        this.borderstyle = borderstyle;
    }

    public String getQuickinfo() {
        return this.quickinfo;
    }

    public void setQuickinfo(String quickinfo) {
        this.quickinfo = quickinfo;
    }

    public String getVisibility() {
        return this.visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getTextcolor() {
        return this.textcolor;
    }

    public void setTextcolor(String textcolor) {
        this.textcolor = textcolor;
    }

    public String getTextalign() {
        return this.textalign;
    }

    public void setTextalign(String textalign) {
        this.textalign = textalign;
    }

    @Override
    public Integer getPosindex() {
        return this.posindex;
    }

    public void setPosindex(Integer posindex) {
        this.posindex = posindex;
    }

    public Boolean getCleaned() {
        return this.cleaned;
    }

    public void setCleaned(Boolean cleaned) {
        this.cleaned = cleaned;
    }

    public String getSignatureDataEncrypted() {
        return this.signatureDataEncrypted;
    }

    public void setSignatureDataEncrypted(String signatureDataEncrypted) {
        this.signatureDataEncrypted = signatureDataEncrypted;
    }

    public String getSignatureBitmap() {
        return this.signatureBitmap;
    }

    public void setSignatureBitmap(String signatureBitmap) {
        this.signatureBitmap = signatureBitmap;
    }
}
