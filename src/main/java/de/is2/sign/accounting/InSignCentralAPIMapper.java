package de.is2.sign.accounting;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.engine.SignatureAnalyzerInfo;
import de.is2.sign.engine.SignatureDataAnalyzer;
import de.is2.sign.model.signature.GPSData;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AccountingDaten;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentStorage;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.signcentral.service.vorgang.rest.json.JSONClientInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONDocumentInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONLocationInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONSignatureInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONStatusChangeInput;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Komponente, die für das Aufbauen des Accounting-DTOs 
 * aus der Session zuständig ist.
 */
@Component
@Scope("singleton")
public class InSignCentralAPIMapper {
	
	@Autowired
	@Qualifier("signatureDataAnalyzer")
	private SignatureDataAnalyzer signatureDataAnalyzer;
	
	@Autowired
	@Qualifier("dozerBeanMapper")
	private DozerBeanMapper dozerBeanMapper;
	
	/**
	 * A single instance is created and shared. Jackson's ObjectMapper is thread-safe for reading
	 * and writing once configured.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	
	@Value("${accounting.installationid}")
	private String installationID;
	
	
	
	public void addStatusChange(AccountingDaten vorgang, Session session,
			JSONStatusChangeInput statusChange) throws IOException {
		
		JSONSessionInput sessionInput = loadSessionInput(vorgang);
		updateSessionInput(sessionInput, session);
		if (statusChange != null) {
			// A null statusChange still refreshes and saves the session data.
			sessionInput.getStatusChanges().add(statusChange);
		}
		// Only the JSON string on vorgang is updated; this method does not persist vorgang itself.
		saveSessionInput(vorgang, sessionInput);
		
	}

	public void addSignature(AccountingDaten vorgang, Session session,
			SignatureData signature, String docid) throws IOException {
		
		JSONSessionInput sessionInput = loadSessionInput(vorgang);
		updateSessionInput(sessionInput, session);
		
		// If docid is not among the session's documents, the method returns without saving, so the
		// session refresh above does not reach vorgang either.
		JSONDocumentInput docInput = getMatchingDocumentInput(docid, sessionInput.getDocuments());
		if (docInput == null) {
			return;
		}
		// A signature with a null id never matches and is always added as a new entry.
		JSONSignatureInput sigInput = getMatchingSignatureInput(signature.getId(), docInput.getSignatures());
		if (sigInput == null) {
			sigInput = new JSONSignatureInput();
			docInput.getSignatures().add(sigInput);
		}
		updateSignatureInput(sigInput, signature);
		
		saveSessionInput(vorgang, sessionInput);
	}

	/**
	 * Aktualisiert das Session-DTO mit aktuellen aus der als Parameter übergebenen Session befüllt.
	 * Dabei ersetzt {@link InSignCentralAPIMapper} die eigentliche nun SessionID und UserID durch 
	 * einen Hashwert.
	 *  
	 * @param sessionInput Accounting-DTO der Session
	 * @param session Daten der Session aus der Vorgangsbearbeitung
	 */
	protected void updateSessionInput(JSONSessionInput sessionInput, Session session) throws IOException {
		
		sessionInput.setInstallationid(getInstallationID());
		sessionInput.setSessionid(pseudonymize(session.getId()));
		sessionInput.setUserid(pseudonymize(session.getUser()));
		sessionInput.setInSignVersion(getInSignVersion());
		
		// The document list is rebuilt in the session's order. Entries matched by docid are
		// reused, so their recorded signatures carry over. Documents no longer in the session drop
		// out, and a document with a null id always gets a fresh entry.
		List<JSONDocumentInput> oldDocumentsInput = sessionInput.getDocuments();
		sessionInput.setDocuments(new ArrayList<JSONDocumentInput>());
		for (Document doc : session.getDocumentList()) {
			JSONDocumentInput docInput = getMatchingDocumentInput(doc.getId(), oldDocumentsInput);
			if (docInput == null) {
				docInput = new JSONDocumentInput();
			}
			updateDocumentInput(docInput, doc);
			sessionInput.getDocuments().add(docInput);
		}
		
	}

	/**
	 * Aktualisiert das DTO Dokument mit aktuellen Daten aus dem als Parameter übergebenen Dokument.
	 * 
	 * @param docInput Accounting-DTO des Dokuments
	 * @param doc Dokument-DTO aus der Vorgangsbearbeitung 
	 */
	protected void updateDocumentInput(JSONDocumentInput docInput, Document doc) {
		
		docInput.setDocid(doc.getId());
		docInput.setDisplayname(doc.getDisplayname());
		docInput.setNumberOfPages(doc.getNumberOfPages());
		docInput.setUploadedByUser(doc.isUploadedByUser());
		DocumentStorage documentStorage = doc.getDocumentStorage();
		if (documentStorage != null) {
			DocumentType documentType = documentStorage.getDocumentType();
			if (documentType != null) {
				docInput.setFileExtension(documentType.getFile_extension());
			}
		}
		
		// Signatures are rebuilt the same way. Empty signatures are dropped, even if an earlier
		// update had recorded them.
		Set<JSONSignatureInput> oldSignaturesInput = docInput.getSignatures();
		docInput.setSignatures(new HashSet<JSONSignatureInput>());
		for (SignatureData sig : doc.getSignatureMap()) {
			if (false == sig.isEmpty()) { // nur "nicht-leere" Signaturen werden übertragen
				JSONSignatureInput sigInput = getMatchingSignatureInput(sig.getId(), oldSignaturesInput);
				if (sigInput == null) {
					sigInput = new JSONSignatureInput();
				}
				updateSignatureInput(sigInput, sig);
				docInput.getSignatures().add(sigInput);
			}
		}
		
	}

	protected void updateSignatureInput(
			JSONSignatureInput signatureInput, SignatureData signature) {
		
		signatureInput.setId(signature.getId());
		
		// A cleaned signature keeps only its id. When an existing input is reused, its previously
		// recorded metrics, time and client info stay unchanged.
		if (signature.getCleaned()) {
			return;
		}
		
		// Erstellen der Envelope Auswertung
		SignatureAnalyzerInfo info = getSignatureDataAnalyzer().calculateAll(signature);
		
		signatureInput.setDistanceTraveled(info.getDistanceTraveled());
		signatureInput.setDurationInMS(info.getTime());
		signatureInput.setSamplesPerSecond(info.getSamplesPerSecond());
		signatureInput.setNumberOfInterruptions(info.getNumberOfInterruptions());
		signatureInput.setMetersPerSecond(info.getMetersPerSecond());
		
		Date time = null;
		// This uses the default pattern and locale of SimpleDateFormat. A timestamp in any other
		// format fails silently, then the server timestamp is tried, and time stays null if both
		// fail. A new instance is created per call because SimpleDateFormat is not thread-safe and
		// this component is a singleton.
		DateFormat dateFormat = new SimpleDateFormat();
		String clienttimestamp = signature.getClienttimestamp();
		if (clienttimestamp != null) {
			try {
				time = dateFormat.parse(clienttimestamp);
			} catch (ParseException e) {}
		}
		String servertimestamp = signature.getServertimestamp();
		if (time == null && servertimestamp != null) {
			try {
				time = dateFormat.parse(servertimestamp);
			} catch (ParseException e) {}
		}
		signatureInput.setTime(time);
		
		JSONClientInput clientInput = new JSONClientInput();
		clientInput.setUserAgent(signature.getUseragent());
		clientInput.setClientPlatform(signature.getClientplatform());
		clientInput.setIpAddress(signature.getClientip());
		// updateLocationInput ignores nulls, so without GPS data the location stays as
		// JSONClientInput created it.
		updateLocationInput(clientInput.getLocation(), signature.getLocation());
		
		// Client info is replaced as a whole on every update, not merged.
		signatureInput.setClientInfo(clientInput);
		
	}

	protected void updateLocationInput(JSONLocationInput locationInput,
			GPSData gpsData) {
		if (locationInput != null && gpsData != null) {
			getDozerBeanMapper().map(gpsData, locationInput);
		}
	}

	
	/**
	 * MD5 over the input gives a 32-character lowercase hex string. Equal inputs always give equal
	 * hashes, so the same session or user maps to the same pseudonym in every transmission.
	 */
	protected String pseudonymize(String input) {
		try {
			return DigestUtils.md5Hex(input);
		} catch (Exception e) {
			// Wenn kein Hash gebildet werden kann (z.B. input == null),
			// wird der Eingabewert unverändert zurückgegeben
			return input;
		}
	}
	
	/**
	 * Lade die JSONSessionInput-Daten aus dem als Parameter übergebenen AccoutingDaten Objekt.
	 * Wenn diese leer sind, dann wird ein neues JSONSessionInput-Objekt zurückgegeben.
	 * 
	 * @param vorgang Objekt, das die JSONSessionInput-Daten enthält
	 * @return die umgewandelten Daten als Objekt
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public JSONSessionInput loadSessionInput(AccountingDaten vorgang)
			throws JsonParseException, JsonMappingException, IOException {
		
		JSONSessionInput sessionInput;
		String strSessionInput = vorgang.getSessionInput();
		// Null or blank JSON yields a new empty DTO; malformed JSON throws instead.
		if (strSessionInput == null || strSessionInput.trim().isEmpty()) {
			sessionInput = new JSONSessionInput();
		} else {
			sessionInput = getObjectMapper().readValue(strSessionInput, JSONSessionInput.class);
		}
		return sessionInput;
	}

	/**
	 * Speichert das JSONSessionInput-Objekt als String
	 * 
	 * @param vorgang das in der DB gespeichert werden soll
	 * @param sessionInput enthält die JSONSessionInput-Daten als String
	 * @throws IOException
	 */
	protected void saveSessionInput(AccountingDaten vorgang,
			JSONSessionInput sessionInput) throws IOException {
		
		vorgang.setSessionInput(getObjectMapper().writeValueAsString(sessionInput));
	}
	
	/**
	 * Liefert die Version von inSign zurück. Diese wird aus den Paket-Informationen ausgelesen
	 * und ist Bestandteil der DTO-Daten, und kann damit bei der Auswertung berücksichtigt werden
	 * (Anpassung der Daten).
	 * 
	 * Wenn die SpecificationVersion nicht gesetzt ist, wird die ImplementationVersion herangezogen.
	 * 
	 * @return die Version, oder null, wenn keine gesetzt ist
	 */
	protected String getInSignVersion() {
		
		String version = getClass().getPackage().getSpecificationVersion();
		if (version == null || version.trim().isEmpty()) {
			// Both values come from the jar manifest; if neither is set, the result is null.
			version = getClass().getPackage().getImplementationVersion();
		}
		return version;
	}

	/**
	 * Liefere das zur ID passende DocumentInput für ein Dokument der aktuellen Session zurück
	 *  
	 * @param docid
	 * @param oldDocumentsInput
	 * @return JSONDocumentInput 
	 */
	protected JSONDocumentInput getMatchingDocumentInput(String docid,
			List<JSONDocumentInput> oldDocumentsInput) {
	
		if (docid != null) {
			// The first entry with an equal docid wins; a null docid never matches.
			for (JSONDocumentInput docInput : oldDocumentsInput) {
				String docInputID = docInput.getDocid();
				if (docInputID != null && docInputID.equals(docid)) {
					return docInput;
				}
			}
		}		
		return null;
	}

	/**
	 * Liefert die passende SignatureInput zu der gewünschten Signatur zurück.
	 * 
	 * @param sigID
	 * @param oldSignaturesInput
	 * @return JSONSignatureInput
	 */
	protected JSONSignatureInput getMatchingSignatureInput(String sigID,
			Set<JSONSignatureInput> oldSignaturesInput) {
		
		if(sigID != null) {
			for (JSONSignatureInput sigInput : oldSignaturesInput) {
				String sigInputID = sigInput.getId();
				if (sigInputID != null && sigInputID.equals(sigID)) {
					return sigInput;
				}
			}
		}
		return null;
	}
	
	/**
	 * ID einer Session, die Session eindeutig beschreibt.
	 * Hier wird der Md5Hash über die sessionID bestimmt, da die sessionID ein eindeutiges Merkmal 
	 * für eine Usersession ist.
	 * @param session
	 * @return String, der Md5Hash der sessionID
	 */
	public String getAccountingSessionID (Session session) {
		// This is the same hash that updateSessionInput writes as sessionid, so the two can be
		// compared.
		return pseudonymize(session.getId());
	}

	public ArrayList<JSONSessionInput> getSessionList(
			List<AccountingDaten> vorgaenge) {
		ArrayList<JSONSessionInput> sessionList = new ArrayList<JSONSessionInput>();
		// An entry whose JSON cannot be read is logged and skipped. The result keeps input order
		// and can be shorter than vorgaenge.
		for (AccountingDaten vorgang : vorgaenge) {
			try {
				sessionList.add(loadSessionInput(vorgang));
			} catch (Exception e) {
				Log.jlog.warn("Accounting-Daten für Vorgang " + vorgang.getSessionid() 
				+ " konnten nicht gemapped werden.");
			}
		}
		return sessionList;
	}

	public void updateClientInput(
			JSONClientInput clientInput, JSONClientInfo clientInfo) {
		
		if (clientInput != null && clientInfo != null) {
			getDozerBeanMapper().map(clientInfo, clientInput);
		}
	}
	
	/* 
	 * Getter/Setter
	 */
	public void setSignatureDataAnalyzer(
			SignatureDataAnalyzer signatureDataAnalyzer) {
		this.signatureDataAnalyzer = signatureDataAnalyzer;
	}

	public SignatureDataAnalyzer getSignatureDataAnalyzer() {
		return signatureDataAnalyzer;
	}

	public void setDozerBeanMapper(DozerBeanMapper dozerBeanMapper) {
		this.dozerBeanMapper = dozerBeanMapper;
	}

	public DozerBeanMapper getDozerBeanMapper() {
		return dozerBeanMapper;
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public String getInstallationID() {
		return installationID;
	}
	
}
