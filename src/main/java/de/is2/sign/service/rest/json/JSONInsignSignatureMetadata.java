package de.is2.sign.service.rest.json;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok only generates accessors that are not already written. Every field below has an explicit
 * pair, so these annotations add nothing unless a field is added without one.
 */
@Getter
@Setter
public class JSONInsignSignatureMetadata {

	/**
	 * Volatile makes each single write visible to other threads. Several fields are still not
	 * updated together, so a reader can see a mix of old and new values.
	 */
	@DocumentedType("Session-ID")
	private volatile String sessionid;
	@DocumentedType("Dokument-ID")
	private volatile String docid;
	@DocumentedType("Signatur-ID")
	private volatile String signatureid;
	/**
	 * The position is kept as raw JSON text and is not parsed or checked here.
	 */
	@DocumentedType("Position auf dem Dokument")
	private volatile String positionAsJSONString;
	@DocumentedType("Rolle des Unterschreibenden")
	private volatile String role;
	@DocumentedType("Anrede des Unterschreibenden")
	private volatile String anrede;
	@DocumentedType("Vorname des Unterschreibenden")
	private volatile String vorname;
	@DocumentedType("Nachname des Unterschreibenden")
	private volatile String nachname;
	/**
	 * This is stored as plain text. The dd.MM.yyyy format is only documented and is never checked
	 * by this class.
	 */
	@DocumentedType("Geburtsdatum des Unterschreibenden im format dd.MM.yyyy")
	private volatile String gebdat;
	@DocumentedType("Ort der Unterschrift")
	private volatile String ort;
	@DocumentedType("Infostring der Unterschrift zur Anzeige auf dem Signaturpad")
	private volatile String infostring;
	@DocumentedType("Dokumententyp")
	private volatile String documenttype;
	@DocumentedType("Transaktionsnummer")
	private volatile String tanumber;
	@DocumentedType("Dokument-Prüfsumme")
	private volatile String docchecksum;
	@DocumentedType("Dokumentname")
	private volatile String docname;
	/**
	 * The key travels as a string; this class applies no encoding or format rule to it.
	 */
	@DocumentedType("RSA public key")
	private volatile String publickey;

	/**
	 * @return the sessionid
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * @param sessionid the sessionid to set
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * @return the docid
	 */
	public String getDocid() {
		return docid;
	}

	/**
	 * @param docid the docid to set
	 */
	public void setDocid(String docid) {
		this.docid = docid;
	}

	/**
	 * @return the signatureid
	 */
	public String getSignatureid() {
		return signatureid;
	}

	/**
	 * @param signatureid the signatureid to set
	 */
	public void setSignatureid(String signatureid) {
		this.signatureid = signatureid;
	}

	/**
	 * @return the positionAsJSONString
	 */
	public String getPositionAsJSONString() {
		return positionAsJSONString;
	}

	/**
	 * @param positionAsJSONString the positionAsJSONString to set
	 */
	public void setPositionAsJSONString(String positionAsJSONString) {
		this.positionAsJSONString = positionAsJSONString;
	}

	/**
	 * @return the role
	 */
	public String getRole() {
		return role;
	}

	/**
	 * @param role the role to set
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * @return the anrede
	 */
	public String getAnrede() {
		return anrede;
	}

	/**
	 * @param anrede the anrede to set
	 */
	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}

	/**
	 * @return the vorname
	 */
	public String getVorname() {
		return vorname;
	}

	/**
	 * @param vorname the vorname to set
	 */
	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	/**
	 * @return the nachname
	 */
	public String getNachname() {
		return nachname;
	}

	/**
	 * @param nachname the nachname to set
	 */
	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	/**
	 * @return the gebdat
	 */
	public String getGebdat() {
		return gebdat;
	}

	/**
	 * @param gebdat the gebdat to set
	 */
	public void setGebdat(String gebdat) {
		this.gebdat = gebdat;
	}

	/**
	 * @return the ort
	 */
	public String getOrt() {
		return ort;
	}

	/**
	 * @param ort the ort to set
	 */
	public void setOrt(String ort) {
		this.ort = ort;
	}

	/**
	 * @return the infostring
	 */
	public String getInfostring() {
		return infostring;
	}

	/**
	 * @param infostring the infostring to set
	 */
	public void setInfostring(String infostring) {
		this.infostring = infostring;
	}

	/**
	 * @return the documenttype
	 */
	public String getDocumenttype() {
		return documenttype;
	}

	/**
	 * @param documenttype the documenttype to set
	 */
	public void setDocumenttype(String documenttype) {
		this.documenttype = documenttype;
	}

	/**
	 * @return the tanumber
	 */
	public String getTanumber() {
		return tanumber;
	}

	/**
	 * @param tanumber the tanumber to set
	 */
	public void setTanumber(String tanumber) {
		this.tanumber = tanumber;
	}

	/**
	 * @return the docchecksum
	 */
	public String getDocchecksum() {
		return docchecksum;
	}

	/**
	 * @param docchecksum the docchecksum to set
	 */
	public void setDocchecksum(String docchecksum) {
		this.docchecksum = docchecksum;
	}

	/**
	 * @return the docname
	 */
	public String getDocname() {
		return docname;
	}

	/**
	 * @param docname the docname to set
	 */
	public void setDocname(String docname) {
		this.docname = docname;
	}

	/**
	 * @return the publickey
	 */
	public String getPublickey() {
		return publickey;
	}

	/**
	 * @param publickey the publickey to set
	 */
	public void setPublickey(String publickey) {
		this.publickey = publickey;
	}

}
