/*
 * Request body for storing a signature. The non-empty session, client type, document and signature
 * ids identify where the signature belongs. The optional fields carry the signature content, the
 * device identity and the smartphone pairing credentials. Lombok @Data generates accessors and
 * value methods over all fields.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONStoreSignature implements Serializable {

	private static final long serialVersionUID = -5795194552510773735L;
	
	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;

	@NotEmpty
	@DocumentedType("Type des Clients. smartphone oder pc")
	private String clienttype;

	@NotEmpty
	@DocumentedType("Dokument-ID")
	private String docid;

	@DocumentedType("Initiale Position der Signatur. Kann Später noch verschoben werden.")
	private JSONPagePosition position;

	@NotEmpty
	@DocumentedType("Signatur-ID")
	private String signatureid;
	
	@DocumentedType("International Mobile Equipment Identity")
	private String imei;
	
	@Deprecated
	@DocumentedType("Signaturdaten")
	private JSONSignatureData signaturedata;
	
	/**
	 * Pairing token and user have no constraint, so clients that are not the app may leave both
	 * null.
	 */
	@DocumentedType("Pairingtoken bei Aufruf über dei Smartphone App")
	private String pairingToken;
	
	@DocumentedType("userID bei Aufruf über dei Smartphone App")
	private String user;
	
	/**
	 * Bitmap and encrypted data are plain strings with no constraint, so either may be absent.
	 */
	@DocumentedType("Bitmap einer Signatur")
	private String signatureBitmap;
	
	@DocumentedType("Verschlüsselte Daten einer Signatur")
	private String signatureDataEncrypted;
	
	@DocumentedType("Zusatzinfos bezüglich Signatur")
	private JSONSignatureInfo signatureInfo;
}
