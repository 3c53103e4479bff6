/*
 * Runs a REST handshake under /rest/signprocess between a PC client and a signpad device
 * (smartphone, smartphonekunde or upad) that share one Session. The PC starts or cancels a
 * signature or photo capture. The start path picks or checks a signature id, renders the document
 * once through the sign engine and sends the device signer metadata, a document checksum and a
 * public key with an encrypted checksum. Devices register with a pairing token and then long-poll
 * waitForNotification, while sendNotification files messages into the Session that holds them. The
 * create helpers build these messages, findUseridForSession chooses the user id they are filed
 * under, and every handler exception goes to the base service.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.ISessionIDFactory;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.nonpersist.ClientNotification;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONCancelSignProcess;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONDocumentHash;
import de.is2.sign.service.rest.json.JSONInsignPhotoMetadata;
import de.is2.sign.service.rest.json.JSONInsignSignatureMetadata;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONSendNotificationResponse;
import de.is2.sign.service.rest.json.JSONStartFotoProcess;
import de.is2.sign.service.rest.json.JSONStartFotoProcessResult;
import de.is2.sign.service.rest.json.JSONStartSignProcess;
import de.is2.sign.service.rest.json.JSONStartSignProcessResult;
import de.is2.sign.service.rest.json.JSONWaitForNotification;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.SHA256Checksum;
import de.is2.sign.utils.KeystoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rest/signprocess")
public class InSignProcessService {

	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;
	@Autowired
	@Qualifier("documentAccessor")
	protected DocumentAccessor documentAccessor;
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;	
	/**
	 * Builds the text shown on the signpad from salutation, first name, surname, birth date,
	 * place, signer display name, document name and transaction number.
	 */
	@Autowired
	@Qualifier("signPadInfoMessage")
	private SignPadInfoMessage signPadInfoMessage;
	@Autowired
	@Transient
	@Qualifier("sessionIDFactory")
	 private transient ISessionIDFactory sessionIDFactory;	
	/**
	 * Supplies the encryption certificate whose public key is sent to the device when a signature
	 * process starts.
	 */
	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;
	/**
	 * Encrypts the SHA-256 checksum of that public key, so the device gets it next to the key
	 * itself.
	 */
	@Autowired
	@Qualifier("rsaEncryptionUtil")
	private RSAEncryptionUtil rsaEncryptionUtil;
	/**
	 * Writes the public key as PEM text, which startSignProcess then flattens to one line.
	 */
	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;
	/**
	 * Tells apart kunde and berater pairings of a user id and token, marks temporary codes and
	 * resolves a token to a session id.
	 */
	@Autowired
	private PairingStore pairingStore;
	/**
	 * Read only when load balancing is active, to find which worker node owns a pairing token.
	 */
	@Autowired
	@Qualifier("sessionNodeDAO")
	private SessionNodeDAO sessionNodeDAO;
	@Autowired
	@Qualifier("signEngine")
	protected ISignEngine signengine;
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;
	
	// beim Unterschreiben wird  
	//    signid :: zu erzeugende bzw bereits existierende SignId (als String)
	//    clienttype :: "pc", "smartphone", "smartphonekunde" oder "upad"
	//    sessionid :: sessionid
	//    documentid :: id von documenten
	
	/**********************************************************************************************************
	 * Unterschriftsprozess starten (caller = pc-client)
	 */
	@DocumentedType(value= "Unterschriftsprozess starten (caller = pc-client)")
	@ResponseBody
	@RequestMapping(value="/start",method=RequestMethod.POST,consumes= { "application/json", "application/xml"},produces= { "application/json", "application/xml"}) 
	@Secured(value="CONTENT_OWNER")
	public JSONStartSignProcessResult startSignProcess(@RequestBody JSONStartSignProcess data) throws Exception {
		// validate returns a result object of the requested class; a nonzero error ends the call
		// before any session or document lookup.
		JSONStartSignProcessResult ret = (JSONStartSignProcessResult) getBaseservice().validate(data,JSONStartSignProcessResult.class);
		if (ret.getError()!=0) return ret;

		// The incoming id may be an external token; the mapped internal id is used from here on,
		// including in the metadata sent to the device.
		String sessionid=getBaseservice().getSessionidFromExternToken(data.getSessionid());
		Session session=getBaseservice().getSession(sessionid);		
		Document doc=getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), session.getId(), data.getDocid());
		
		// externer Benutzer in externer Session: als Smartphone-Kunde behandeln
		if (baseservice.getSecurityInfo().getExternUSER()!=null && session.isExtern())
				data.setClienttype("smartphonekunde");
		
		// erst verwenden die signid abfragen.. wenn diese nicht da ist, eine signid erzeugen...
		ret.setClienttype(data.getClienttype());
		// A null or blank id does not start a capture; the server only picks a free id and returns
		// it, and the PC must call again with that id.
		String signid=data.getSignatureid();
		boolean signidcreated=false;
		if ( signid==null || signid.trim().length()==0) {
			try {
				// nun die signid erzeugen...
				// Signatur_x 
				// das ganze erfolgt am server, indem geprueft wird, wie viel Signaturen vorhanden sind...
				// ggf. Nummer ein wenig hochzaehlen
				int count=doc.getSignatureMap().size();
				// Example: with three entries in the signature map the first candidate is
				// Signatur_3; if any signature, signature config, annotation config or annotation
				// already uses that name, the count rises to Signatur_4 and so on until a name is
				// free.
				signid="Signatur_"+count;
				while (doc.getSignature(signid)!=null || doc.getSignatureConfig(signid)!=null || doc.getAnnotationConfig(signid)!=null || doc.getAnnotation(signid)!=null) {
					count++;
					signid="Signatur_"+ count;
				}
				signidcreated=true;
			} catch (Exception e) {
				// Any failure while picking the id is rethrown as a plain Exception that keeps
				// only the localized message.
				throw new Exception("Fehler beim erzeugen einer ID: "+e.getLocalizedMessage());
			}
		}
		// A newly created id ends the call with SIGNATURID_ERZEUGT and client type pc; no
		// notification is sent.
		if (signidcreated) {
			ret.setClienttype("pc");
			ret.setNotificationid(NotificationId.SIGNATURID_ERZEUGT.name());
			ret.setSignatureid(signid);
			Log.jlog.info("Signaturid erstellt: "+signid);
			return ret;
		} else {
			// id prüfen
			SignatureData signature=doc.getSignature(signid);
			// A signature that already holds data is answered with UNTERSCHRIFT_SIGNATUR, so no
			// second capture starts; a missing or empty signature lets the process go on.
			if (signature!=null && !signature.isEmpty()) {
				// für diese signid ist schon eine Signatur vorhanden!
				ret.setClienttype("pc");
				ret.setNotificationid(NotificationId.UNTERSCHRIFT_SIGNATUR.name());
				ret.setSignatureid(signid);
				Log.jlog.info("Signatur bereits erstellt: "+signid);
				return ret;
			}
		}
		
		// sende an smartphone daten mit den tabletdaten
		if ("smartphone".equals(data.getClienttype()) || "smartphonekunde".equals(data.getClienttype()) || "upad".equals(data.getClienttype())) {
			// Unterschriftsfeld-Konfiguration als JSON-String
			ObjectMapper mapper = new ObjectMapper();
			String positionAsJSONString="";
			
			try {
				// If the position cannot be serialized, the error is only logged and the empty
				// string is sent, so the device still gets its metadata.
				positionAsJSONString = mapper.writeValueAsString(data.getPosition());
			} catch (JsonGenerationException oEx){
				Log.jlog.error(oEx);
			} catch (JsonMappingException oEx){
				Log.jlog.error(oEx);
			} catch (IOException oEx){
				Log.jlog.error(oEx);
			}  
			
			// erstelle einen Signaturkontext und schicke mit dem smartphone auch diesen mit..
			JSONInsignSignatureMetadata signData=new JSONInsignSignatureMetadata();
			// The internal session id goes into the metadata, not the external token the PC sent.
			signData.setSessionid(sessionid);
			signData.setDocid(data.getDocid());
			signData.setSignatureid(signid);
			signData.setPositionAsJSONString(positionAsJSONString);
			
			
			// wir befuellen die "Signaturmetadaten"
			// also zumindest
			// anrede
			// nachname
			// vorname
			// gebdat
			// ort
			// role
			
			// hole die metadaten der signatur aus der Signaturkonfiguration
			String anrede="";
			String nachname="";
			String vorname="";
			String gebdat="";
			String ort="";
			String role="";
			String displayname="";
			// Without a config for this id, all signer fields stay empty strings; displayname may
			// also come back null from the config and is defaulted when the info text is built.
			SignatureConfig signatureconfig=doc.getSignatureConfig(data.getSignatureid());
			if (signatureconfig!=null) {
				anrede		= convertnulltoempty(signatureconfig.getAnrede());
				nachname	= convertnulltoempty(signatureconfig.getNachname());
				vorname	= convertnulltoempty(signatureconfig.getVorname());
				// Birth dates are formatted as two-digit day, two-digit month and four-digit year,
				// separated by dots; a missing date gives the empty string.
				gebdat = 
					signatureconfig.getGebdat()!=null 
					? new SimpleDateFormat("dd.MM.yyyy").format(signatureconfig.getGebdat()) :"";
					
					
				ort			= convertnulltoempty(signatureconfig.getOrt());				
				role		= convertnulltoempty(signatureconfig.getRole());
				displayname = signatureconfig.getDisplayname();
			}
			
			// Infotext für das Signpad zusammenstellen
			String dokument =convertnulltoempty(doc.getDisplayname());
			String tan = convertnulltoempty(session.getTransaktionsnummer());
			// Every argument is non-null here: the fields are converted or defaulted, so the
			// message builder never sees null.
			String infostring=signPadInfoMessage.createMessage(anrede, vorname, nachname, gebdat, ort, StringUtils.defaultString(displayname,""), dokument, tan);
			
			signData.setRole(role);
			signData.setAnrede(anrede);
			signData.setVorname(vorname);
			signData.setNachname(nachname);
			signData.setGebdat(gebdat);
			signData.setOrt(ort);		
			signData.setInfostring(infostring);
			signData.setDocumenttype(dokument);
			signData.setTanumber(tan);
						

			// The processed document is rendered only when none is stored on the document. The
			// call with the boolean flag false fills the variant without bio data, and the call
			// with true fills the signed document; later calls reuse both.
			if (doc.getSignedDocument() == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ByteArrayOutputStream bosWithoutBio = new ByteArrayOutputStream();
				getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, session.getTransaktionsnummer(), bosWithoutBio, false, false, session.getSessionConfigMutable().isShowHiddenSignatures(), null);
				getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, session.getTransaktionsnummer(), bos, true, false, session.getSessionConfigMutable().isShowHiddenSignatures(), null);

				byte[] signedDoc = bos.toByteArray();
				byte[] signedWithoutBio = bosWithoutBio.toByteArray();
				doc.setSignedDocument(signedDoc);
				doc.setSignedDocumentWithoutBioData(signedWithoutBio);
			}
			
			// Checksumme des Dokumentes neu berechnen
			doc.getDocumentStorage().resetCheckSum();
			// The stored checksum is reset and then recalculated, so the value sent matches the
			// document as it stands after any rendering above.
			signData.setDocchecksum(doc.calcChecksum());
			// Dokument noch anhängen...
			signData.setDocname(doc.getDocumentStorage().getUploadedFileName() +":" + doc.getDisplayname());
			// eigene Public Key
			PublicKey key = encryptor.getEncryptionCertificate().getPublicKey();			
			// Line breaks are removed before hashing, so the checksum covers exactly the one-line
			// key string the device receives.
			String publicKeyAsString =keyutils.writeKeyToPem(key).replaceAll("[\\r\\n]", "");
			String publicKeyChecksum = SHA256Checksum.createChecksum(publicKeyAsString);			
			String publicKeyChecksumEncrypted = rsaEncryptionUtil.createEncryptedChecksum(publicKeyChecksum);
			// Key and encrypted checksum travel in one field joined by three colons; the receiver
			// has to split on that separator.
			signData.setPublickey(publicKeyAsString+":::"+publicKeyChecksumEncrypted);
			
			String signDataAsString=mapper.writeValueAsString(signData);
			// Resolves which user id the device's notification is filed under, based on the
			// session kind and the device client type.
			String userid=findUseridForSession(session,data.getClienttype());
			// Sender pc, receiver the requested device type; ready is true, so the device can
			// fetch it on its next poll.
			JSONSendNotification jsonSendNotification = createJSONSendNotificationObject("pc",sessionid,data.getClienttype(),NotificationId.UNTERSCHRIFT_METADATEN.name(),userid,signDataAsString,true);
			// Calls the send endpoint method directly with the computed user id instead of going
			// through HTTP.
			JSONSendNotificationResponse notificationResponse = sendNotification(jsonSendNotification, userid);
			// A failed send is passed back with the sender's error code and message, and the
			// result keeps no notification id.
			if (notificationResponse.getError()>0) {
				ret.setError(notificationResponse.getError());
				ret.setMessage(notificationResponse.getMessage());
				return ret;
			}			
			// Tells the PC that the metadata is now waiting for the device.
			ret.setNotificationid(NotificationId.UNTERSCHRIFT_METADATEN_ABGELEGT.name());	
		}
		// The pc client type reaches this point without sending anything and returns with only the
		// client type set.
		getBaseservice().validate(ret);		
		return ret;
	}
	
	// Smartphone und (sofern nicht unterdrückt) PC benachrichtigen
	@DocumentedType(value= "Unterschriftsprozess abbrechen (caller = pc-client)")
	@ResponseBody
	@RequestMapping(value="/cancel",method=RequestMethod.POST,consumes= { "application/json", "application/xml"},produces= { "application/json", "application/xml"}) 
	@Secured(value="CONTENT_OWNER")
	public JSONStartSignProcessResult cancelSignProcess(@RequestBody JSONCancelSignProcess data) throws Exception {
		// Same validation gate as the start endpoint: a nonzero error returns before any lookup.
		JSONStartSignProcessResult ret = (JSONStartSignProcessResult) getBaseservice().validate(data,JSONStartSignProcessResult.class);
		if (ret.getError()!=0) return ret;
		String sessionid=getBaseservice().getSessionidFromExternToken(data.getSessionid());
		
		// The document is looked up with the mapped session id directly; the Session object is
		// loaded only later, for the user id.
		Document doc=getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), sessionid, data.getDocid());
		ret.setClienttype(data.getClienttype());
		String signid=data.getSignatureid();
		// id prüfen
		SignatureData signature=doc.getSignature(signid);
		// A signature that already holds data cannot be cancelled; error 1 tells the PC to wait
		// for it instead.
		if (signature!=null && !signature.isEmpty()) {
			// für diese signid ist schon eine Signatur vorhanden!
			ret.setError(1);
			ret.setMessage("Signatur für '"+signid+"' vorhanden. Bitte warten...");
			Log.jlog.info("Signatur für '"+signid+"' vorhanden. Bitte warten...");
			return ret;
		}		
		// Loads the session to resolve the user id for the cancel notifications.
		Session session=baseservice.getSession(baseservice.getSessionidFromExternToken(sessionid));
		String userid=findUseridForSession(session,data.getClienttype());
		// The cancel goes to the device first; its response is not checked, so a failure here does
		// not stop the call.
		JSONSendNotification jsonSendNotification = createJSONSendNotificationObject("pc",sessionid,data.getClienttype(),NotificationId.UNTERSCHRIFT_ABBRUCH.name(),userid,"abbruch",true);
		JSONSendNotificationResponse notificationResponse = sendNotification(jsonSendNotification, userid);
		// Unless dontsendbacktopc is true (null counts as false), a second cancel is filed for pc
		// with the device as sender, so a polling PC also learns of it; only this send's error is
		// reported.
		if (data.getDontsendbacktopc() == null || BooleanUtils.isFalse(data.getDontsendbacktopc())) {
			JSONSendNotification jsonSendNotificationPC = createJSONSendNotificationObject(data.getClienttype(),sessionid,"pc",NotificationId.UNTERSCHRIFT_ABBRUCH.name(),userid,"abbruch",true);
			JSONSendNotificationResponse notificationResponsePC = sendNotification(jsonSendNotificationPC, userid);
			if (notificationResponsePC.getError()>0) {
				ret.setError(notificationResponsePC.getError());
				ret.setMessage(notificationResponsePC.getMessage());
				return ret;
			}			
		}
		getBaseservice().validate(ret);
		return ret;
	}


	private String convertnulltoempty(String wert) {
		// Lets signer and document fields be passed on without null checks.
		return wert==null ? "" : wert;
	}

	/**********************************************************************************************************
	 * Foto-Prozess starten (caller = pc-client)
	 *---------------------------------------------------------------------------------------------------------
	 * Das pc muss vorher die sessionid und das document mitteilen 
	 * 
	 * <url>/rest/signprocess/startfoto
	 * 		Es wird an das Smartphone gesendet... 
	 */
	@DocumentedType(value= "Fotoprozess starten")
	@ResponseBody
	@RequestMapping(value="/startfoto",method=RequestMethod.POST,consumes= { "application/json", "application/xml"},produces= { "application/json", "application/xml"}) 
	@Secured(value="CONTENT_OWNER")
	public JSONStartFotoProcessResult startFotoProcess(@RequestBody JSONStartFotoProcess data) throws Exception {
		// A nonzero validation error returns before the client type is even copied.
		JSONStartFotoProcessResult ret = (JSONStartFotoProcessResult) getBaseservice().validate(data,JSONStartFotoProcessResult.class);
		if (ret.getError()!=0) return ret;		
		ret.setClienttype(data.getClienttype());
		// Only the smartphone client type gets a notification; any other type returns after
		// validation with just the client type set.
		if ("smartphone".equals(data.getClienttype())) {
			ObjectMapper mapper = new ObjectMapper();
			JSONInsignPhotoMetadata photoData=new JSONInsignPhotoMetadata();
			// The session id from the request goes to the device unmapped and is also used as the
			// notification's session id, while the Session lookup below maps it first.
			photoData.setSessionid(data.getSessionid());
			StringBuilder sb = new StringBuilder();
			sb.append("Foto_");
			// The photo id is Foto_ followed by the current time with milliseconds and zone
			// offset, so two calls give the same id only within the same millisecond.
			sb.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format((new GregorianCalendar()).getTime()));
			photoData.setPhotoid(sb.toString());
			String photoDataAsString=mapper.writeValueAsString(photoData);
			Session session=baseservice.getSession(baseservice.getSessionidFromExternToken(data.getSessionid()));
			// Records on the session which document the coming photo belongs to.
			session.setActiveDocID(data.getDocument());			
			String userid=findUseridForSession(session,data.getClienttype());
			// Always addressed to smartphone, regardless of the client type check above.
			JSONSendNotification jsonSendNotification = createJSONSendNotificationObject("pc",data.getSessionid(),"smartphone",NotificationId.FOTO_METADATEN.name(),userid,photoDataAsString,true);
			JSONSendNotificationResponse notificationResponse = sendNotification(jsonSendNotification, userid);
			if (notificationResponse.getError()>0) {
				ret.setError(notificationResponse.getError());
				ret.setMessage(notificationResponse.getMessage());
				return ret;
			}			
			ret.setNotificationid(NotificationId.FOTO_METADATEN_ABGELEGT.name());
		}
		getBaseservice().validate(ret);		
		return ret;
	}	

	/**********************************************************************************************************
	 * registriere einen Signpad-Client (smartphone)
	 * <url>/rest/signprocess/registerclient
	 */
	@DocumentedType(value= "Signpad-Client (Smartphone) registrieren.")
	@ResponseBody
	@RequestMapping(value = "/registerclient", method = RequestMethod.POST, consumes = { "application/json",
			"application/xml" }, produces = { "application/json", "application/xml" })	
	public JSONWaitForNotificationResponse registerSignpadClientTokenAuth(@RequestBody JSONWaitForNotification data, HttpServletResponse resp, HttpServletRequest req) throws Exception {
		// Carries the HTTP mapping; unlike the other start endpoints it has no @Secured
		// annotation, and registerSignpadClient checks the pairing token itself.
		return registerSignpadClient(data, resp, req);
	}
	
	/** interne Nutzung mit einer existierenden SessionID **/
	public JSONWaitForNotificationResponse registerSignpadClient(JSONWaitForNotification data, HttpServletResponse resp, HttpServletRequest req) throws Exception {
		// Three cases pick the session: a kunde pairing, a berater pairing with a temporary code,
		// or a berater pairing that uses the user's last used session; any other token gets an
		// unpair reply.
		Session session=null;
		
		if (getPairingStore().isKunde(data.getUserID(), data.getPairingToken())) {
			// A missing session id, or any client type other than smartphonekunde, ends in an
			// unpair reply.
			String sessionID=getPairingStore().getSessionIDForMobile(data.getUserID(), data.getPairingToken(),true); // unpair und id liefern 
			if (sessionID==null || false==data.getClienttype().equals("smartphonekunde") ) {
				return sendUnpair(data);
			} else
				session=baseservice.getSession(baseservice.getSessionidFromExternToken(sessionID));
			
		} else if (getPairingStore().isBerater(data.getUserID(), data.getPairingToken())) {
			// normaler Fall: Berater... 
			if (getPairingStore().isTemporaryCode(data.getUserID(), data.getPairingToken())) {
				// wir haben also einen temporaeren Code.. dann die sessionID holen und 
				// falls keine vorhanden, ungültig
				String sessionID=getPairingStore().getSessionIDForMobile(data.getUserID(), data.getPairingToken(),false); // leave paired und id liefern 
				// A temporary code without a session is invalid and is unpaired; the false flag
				// keeps the pairing in place.
				if (sessionID==null) {
					return sendUnpair(data);
				} else
					session=baseservice.getSession(sessionID);				
			} else {
				// Without a temporary code the user's last used session is taken; it may be null,
				// which is handled below.
				session=getBaseservice().getSessionAccessor().getLastUsedUsersSession(data.getUserID());
				if (balancingCookieHelper.isBalancingActive()) {
					SessionNode node=sessionNodeDAO.findNodeForSecureToken(data.getPairingToken());
					// When the token belongs to another worker node, this request sets a routing
					// cookie, redirects and returns an empty response without registering.
					if ( node!=null && !node.getNode().equals(balancingCookieHelper.getWorkerID())) {
						balancingCookieHelper.setCookieAndRedirect(node.getNode(), req, resp);
						return new JSONWaitForNotificationResponse();
					}
				}
			}
		} else 
			return sendUnpair(data);
		
		// wurde eine Session gefunden?
		if (session==null) {
			// kunde and upad devices without a session are unpaired, while a plain smartphone gets
			// NO_SESSION and may poll again.
			if (data.getClienttype().equals("smartphonekunde") || data.getClienttype().equals("upad"))
				return sendUnpair(data);
			// nur bei normalem User eine (jedesmal) andere info geben...
			JSONWaitForNotificationResponse ret=new JSONWaitForNotificationResponse();
			ret.setError(0);
	  		ret.setMessage("OK");
	  		ret.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.NO_SESSION.name(),data.getUserID(),"Der angemeldete User hat derzeit keine offene Session!",0,data.getPairingToken()),JSONClientNotification.class));
	  		return ret;
		}

		// Kunden-Pairing und Clienttyp muessen zusammenpassen, sonst unpair
		if ( ! (false==getPairingStore().isKunde(data.getUserID(), data.getPairingToken())) != ! (data.getClienttype().equals("smartphone") || data.getClienttype().equals("upad")) )
			return sendUnpair(data);

	  	
		// register smartphone mit pairtoken
		// wenn die sessionid nicht passt, wird SESSION_VORHANDEN mit der aktuellen sessionid zurückgeliefert
	  	boolean hadCorrectSessionid=!NotificationId.NO_SESSION.name().equals(data.getSessionid());
	  	// The device's id counts as correct only if it is not the NO_SESSION marker and equals the
	  	// found session's id.
	  	hadCorrectSessionid = hadCorrectSessionid && session.getId().equals(data.getSessionid());
	  	// The request now carries the real session id, which the long-poll below looks up.
	  	data.setSessionid(session.getId());
	  	// A device with a wrong or missing id gets SESSION_VORHANDEN with the session id and
	  	// transaction number, and is not registered until it calls again with that id.
	  	if (!hadCorrectSessionid) {
	  		JSONWaitForNotificationResponse ret=new JSONWaitForNotificationResponse();
			ret.setError(0);
	  		ret.setMessage("OK");
	  		ret.setSessionid(data.getSessionid());
	  		ret.setTransaktionsnummer(session.getTransaktionsnummer());
	  		ret.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.SESSION_VORHANDEN.name(),data.getUserID(), "Session vorhanden.",0,data.getPairingToken()),JSONClientNotification.class));
			return ret;
	  	} else {
			// Registration with client type and pairing token happens only once the ids match, and
			// is followed directly by one long-poll.
			session.registerSmartphone(data.getClienttype(),data.getPairingToken());	  		
	  	}		
	  		  				
		JSONWaitForNotificationResponse ret=waitForNotification(data);
		getBaseservice().validate(ret);
		return ret;
	}
	
	
	public JSONWaitForNotificationResponse sendUnpair(JSONWaitForNotification data) {
		// Reply for every rejected registration: error 0 and OK, with SMARTPHONE_UNPAIRED
		// addressed to smartphonekunde whatever type the request had.
		JSONWaitForNotificationResponse ret=new JSONWaitForNotificationResponse();
		ret.setError(0);
  		ret.setMessage("OK");
  		// Session is paired, but not needed for this user... send SMARTPHONE_UNPAIRED()
  		ret.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(createClientNotification("smartphonekunde", NotificationId.SMARTPHONE_UNPAIRED.name(),data.getUserID(),"Die Session wurde beendet!",0,data.getPairingToken()),JSONClientNotification.class));
  		return ret;
	}
	
	
	/**********************************************************************************************************
	 * wartet auf eine Notification
	 * <url>/rest/signprocess/waitfornotify
	 *  	{ 
	 *  	    "sessionid" : "..", 
	 *  		"clienttype" : "..",
	 *          "userid" : "..", # optional
	 *        }
	 */
	@DocumentedType(value= "long time polling; warten auf Nachricht der Gegenstelle (Token Auth)")
	@ResponseBody
	@RequestMapping(value="/waitfornotify",method=RequestMethod.POST,consumes= { "application/json", "application/xml"},produces= { "application/json", "application/xml"}) 
	@Secured(value="CONTENT_OWNER")
	public JSONWaitForNotificationResponse waitForNotification(@RequestBody JSONWaitForNotification data) throws Exception {
		// A nonzero validation error returns before the session is loaded.
		JSONWaitForNotificationResponse ret = (JSONWaitForNotificationResponse) getBaseservice().validate(data,JSONWaitForNotificationResponse.class);
		if (ret.getError()!=0) return ret;
		String userid;
		Session session=getBaseservice().getSession(getBaseservice().getSessionidFromExternToken(data.getSessionid()));
		// Without a user id in the request, it is derived from the session and client type exactly
		// as senders derive it.
		if (data.getUserID()==null)
			userid=findUseridForSession(session,data.getClienttype());
		else
			userid=data.getUserID();
		
		// fragt nach, ob noch ein smartphone-client verbunden ist..
		if ("pc".equals(data.getClienttype()) && null!=data.getSmartphoneregistered() && !data.getSmartphoneregistered() && session.hasWaitingSignClient() && null!=data.getNewDevice() && !data.getNewDevice()) {
			// ok, bescheide den client.....
			ret.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.SMARTPHONE_REGISTRIERT.name(),userid,"Session vorhanden.",0,data.getPairingToken()),JSONClientNotification.class));
			// A pc that reports no registered smartphone while a sign client is already waiting,
			// and is not a new device, is told SMARTPHONE_REGISTRIERT at once instead of blocking;
			// both flags must be present and false.
			return ret;
		}
		
		// May return null or a notification that is not ready; both count as nothing to deliver.
		ClientNotification notification=session.waitForNotification(data.getClienttype(), userid, data.getPairingToken());
		ret.setSessionid(session.getId());
		ret.setTransaktionsnummer(session.getTransaktionsnummer());
		if (notification!=null && notification.isReady()) {
			JSONClientNotification jsonNotification=(JSONClientNotification)getBaseservice().getDozerBeanMapper().map(notification,JSONClientNotification.class);
			ret.setNotification(jsonNotification);
			// A delivered notification is removed from the session, so the next poll does not get
			// it again.
			session.removeNotification(notification, userid);
			getBaseservice().validate(ret);
			return ret;
		}
		
		// When the returned notification is for pc and a sign client waits, a pc that is not a new
		// device learns SMARTPHONE_REGISTRIERT; every other case gets NO_NOTIFICATION and polls
		// again.
		if (notification!=null && "pc".equals(notification.getClienttype()) && session.hasWaitingSignClient() && null!=data.getNewDevice() && !data.getNewDevice()) {
			// ok, bescheide den client.....
			ret.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.SMARTPHONE_REGISTRIERT.name(),userid,"Session vorhanden.",0,data.getPairingToken()),JSONClientNotification.class));
		} else {
			ret.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.NO_NOTIFICATION.name(),userid,"Noch keine Nachricht hinterlegt",0L,data.getPairingToken()),JSONClientNotification.class));
		}
		return ret;
	}

	/**********************************************************************************************************
	 * sendet eine Notification an die Gegenstelle
	 * <url>/rest/signprocess/sendnotify
	 * 
	 * 		READY ::boolean = ob die Nachricht sofort -oder erst beim Abfragen- versendet wird
	 */
	@DocumentedType(value= "Message senden (Token Auth)")
	@ResponseBody
	@RequestMapping(value="/sendnotify",method=RequestMethod.POST,consumes= { "application/json", "application/xml"},produces= { "application/json", "application/xml"}) 
	public JSONSendNotificationResponse sendNotification(@RequestBody JSONSendNotification data, @RequestParam(required=false) String userid) throws SessionNotFoundException, ValidationException {
		// Also called directly by the start and cancel handlers with a precomputed user id; over
		// HTTP the user id is an optional request parameter.
		JSONSendNotificationResponse ret = (JSONSendNotificationResponse) getBaseservice().validate(data,JSONSendNotificationResponse.class);
		if (ret.getError()!=0) return ret;
		String tokenID=data.getSessionid();
		Session session;
		session=getBaseservice().getSession(getBaseservice().getSessionidFromExternToken(tokenID));
		// A null session gives error 1 in the result instead of an exception.
		if (session==null) {
			ret.setError(1);
			ret.setMessage("Die Nachricht konnte keiner Session zugeordnet werden.");
			return ret;
		}
		if (userid==null)
			userid=findUseridForSession(session,data.getNotification().getClienttype());
		// Passes the receiver type, notification id, text, ready flag and pairing token to the
		// session; a false return also gives error 1.
		boolean bNotificationSend =  null != session && session.sendNotification(data.getNotification().getClienttype(), data.getNotification().getNotificationid(), userid, data.getNotification().getNotification(), data.getNotification().isReady(),data.getPairingToken());
 		if (!bNotificationSend) {
			ret.setError(1);
			ret.setMessage("Die Nachricht konnte keiner Session zugeordnet werden.");
 		}
 		
		getBaseservice().validate(ret);
		return ret;
	}

	public JSONSendNotification createJSONSendNotificationObject(String clienttype_sender,String sessionid,String clienttype_receiver,String notificationid,String userid,String notificationmessage,boolean ready) {
		// Sends with a null pairing token, which selects a notification without kunde context.
		return createJSONSendNotificationObject(clienttype_sender, sessionid, clienttype_receiver, notificationid, userid, notificationmessage, ready,null);
	}
	public JSONSendNotification createJSONSendNotificationObject(String clienttype_sender,String sessionid,String clienttype_receiver,String notificationid,String userid,String notificationmessage,boolean ready,String pairingToken) {
		JSONSendNotification notificationObj= new JSONSendNotification();
		notificationObj.setClienttype(clienttype_sender);
		notificationObj.setSessionid(sessionid);
		notificationObj.setPairingToken(pairingToken);
		// Builds the notification with lifetime 0 and the receiver type, then maps it to its JSON
		// form.
		ClientNotification clientNotification = createClientNotification(clienttype_receiver, notificationid, userid, notificationmessage, 0L, pairingToken);
		clientNotification.setNotification(notificationmessage);
		notificationObj.setNotification((JSONClientNotification)getBaseservice().getDozerBeanMapper().map(clientNotification,JSONClientNotification.class));
		// ready ist abhaengig von der gesendenten Nachricht..
		notificationObj.getNotification().setReady(ready);
		return notificationObj;
	}
		
	public ClientNotification createClientNotification(String clienttype_receiver,String notificationid,String userid,String notificationmessage, long notificationlifetime, String pairingToken) {
		ClientNotification clientNotification;
		// A null pairing token selects the three-argument constructor; any other token is attached
		// to the notification.
		if(pairingToken==null) {
			clientNotification = new ClientNotification(clienttype_receiver, notificationid, userid);
		} else {
			// mit kundenkontext...
			clientNotification = new ClientNotification(clienttype_receiver, notificationid, userid, pairingToken);
		}
		clientNotification.setNotification(notificationmessage);
		return clientNotification;
	}

	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request,
			HttpServletResponse response, Exception exp) throws Exception {
		// Every exception from a handler in this controller is passed to the base service, which
		// writes the response.
		getBaseservice().handleExceptions(request, response, exp);
	}

	
	/**
	 * Internal sessions give the literal Kunde for smartphonekunde and the session's user for
	 * every other type; external sessions take the branch below.
	 */
	public String findUseridForSession(Session session,String clientType) {
		if (session.isExtern()) {
			// The logged-in external user's id wins whenever one is present.
			if (baseservice.getSecurityInfo().getExternUSER()!=null) {
				return baseservice.getSecurityInfo().getExternUSER().getExternTokenData().getUserid(); 
			} else {
				// Next, a pairing token stored in the HTTP session under authvaluespairingtoken
				// maps to the kunde's user id.
				String code=(String)baseservice.getRequestService().getSessionfromCurrentRequest().getAttribute("authvaluespairingtoken");
				// Pairing-Token aus der HTTP-Session
				if (code!=null)
					return getPairingStore().getUserIDforKundeMobile(code);
				// A single-user session falls back to its first external user; with several users,
				// or an empty set, the literal Server is returned.
				if (!session.isMultipleUsers()) {
					Set<ExternUser> set= session.getExternUserList();
					Iterator<ExternUser> iterator = set.iterator();
					if (iterator.hasNext()) {
						ExternUser ex= iterator.next();
						return ex.getUserid();
					}				
				}
				return "Server";
			}
		} else if ("smartphonekunde".equals(clientType))
			return "Kunde";
		else			
			return session.getUser();						
	}
	
	
	@DocumentedType(value= "long time polling; warten auf Nachricht der Gegenstelle (Token Auth)")
	@ResponseBody
	@RequestMapping(value = "/gethash", method = { RequestMethod.GET, RequestMethod.POST }, produces = { "application/json" })
	@Secured(value="CONTENT_OWNER")
	public JSONDocumentHash getHashForDocument(@NotEmpty @RequestParam("sessionid") SessionLoadable sessionload, @RequestParam("docid") String docid) throws Exception {
		Session session = sessionload.getSession();
		Document doc = getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), session.getId(), docid);
		
		// Renders and stores the processed document once, as the start path does, so this hash
		// matches the docchecksum that path sends.
		if (doc.getSignedDocument() == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ByteArrayOutputStream bosWithoutBio = new ByteArrayOutputStream();
			getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, session.getTransaktionsnummer(),
					bosWithoutBio, false, false, session.getSessionConfigMutable().isShowHiddenSignatures(), null);
			getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, session.getTransaktionsnummer(),
					bos, true, false, session.getSessionConfigMutable().isShowHiddenSignatures(), null);
	
			byte[] signedDoc = bos.toByteArray();
			byte[] signedWithoutBio = bosWithoutBio.toByteArray();
			doc.setSignedDocument(signedDoc);
			doc.setSignedDocumentWithoutBioData(signedWithoutBio);
		}
		// Reset before recalculation, as in startSignProcess, so both paths compute the checksum
		// the same way.
		doc.getDocumentStorage().resetCheckSum();
		JSONDocumentHash ret=new JSONDocumentHash();
		ret.setHash(doc.calcChecksum());
		return ret;
	}
	
	
	// setter methods for springframework injection
	
	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setDocumentAccessor(DocumentAccessor documentAccessor) {
		this.documentAccessor = documentAccessor;
	}

	public DocumentAccessor getDocumentAccessor() {
		return documentAccessor;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	/**
	 * Handlers mostly read the base service through this getter, but some paths use the field
	 * directly; both see the same instance.
	 */
	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public void setSignPadInfoMessage(SignPadInfoMessage signPadInfoMessage) {
		this.signPadInfoMessage = signPadInfoMessage;
	}

	public SignPadInfoMessage getSignPadInfoMessage() {
		return signPadInfoMessage;
	}
	public void setPairingStore(PairingStore pairingStore) {
		this.pairingStore = pairingStore;
	}

	public PairingStore getPairingStore() {
		// Registration reads the pairing store only through this getter, so replacing it here
		// affects all pairing checks.
		return pairingStore;
	}

	public void setSignengine(ISignEngine signengine) {
		this.signengine = signengine;
	}

	public ISignEngine getSignengine() {
		// Both rendering paths reach the sign engine through this getter.
		return signengine;
	}
}
