/*
 * Spring MVC controller under /rest/store that takes client state and signatures and writes them
 * into the session's documents. storeMultipleDocuments updates each submitted document's flags,
 * then runs storeAndDeleteAnnotations, storeEmptySignatureFields and storeFilledSignatureFields in
 * that order. storeSignature accepts one signature whose encrypted block carries a ":::"-separated
 * checksum, checks it, applies role rules and notifies paired devices. The photo endpoints hand
 * the stream to the configuration service and notify the smartphone. Every mutating handler locks
 * the per-session object from baseservice.getSemaphore and reloads the session inside that lock
 * before touching documents.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.callback.SignatureCreatedCallback;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.ICommonAnnotationData;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureInfo;
import de.is2.sign.security.NoDocumentException;
import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.annotation.ANNOTATIONTYPE;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.AnnotationHistory;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.RessourceNotFoundException;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.accessor.SignatureAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureStoreException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONAnnotationHistory;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONDocumentData;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONSendNotificationResponse;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.service.rest.json.JSONStoreSignatureResult;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.IOUtil;
import de.is2.sign.util.TimeUtil;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handles the Client requests send by the web client.
 */
@Controller
@RequestMapping(value = "/rest/store")
public class InSignStoreService
{

	/**
	 * Engine that writes a SignatureData into the document through addSignature; both storing
	 * paths call it once per new signature.
	 */
	@Autowired
	@Qualifier("signEngine")
	protected ISignEngine			signengine;

	/**
	 * Supplies the user CN stamped onto every annotation history entry that a client submits.
	 */
	@Autowired
	@Qualifier("securityInfo")
	protected SecurityInfo			securityInfo;

	/**
	 * Resolves a document id within a session for storeMultipleDocuments; storeSignature reads
	 * documents from the session directly instead.
	 */
	@Autowired
	@Qualifier("documentAccessor")
	protected DocumentAccessor		documentAccessor;

	/**
	 * Resolves the user id of a session for a client type, and builds and sends the notifications
	 * about signatures, errors and photos.
	 */
	@Autowired
	@Qualifier("inSignProcessService")
	private InSignProcessService	processservice;

	/**
	 * Receives the photo uploads; both uploadphotostream variants delegate the stored file and the
	 * result text to it.
	 */
	@Autowired
	private InSignConfigurationService	configurationService;

	@Autowired
	@Qualifier("uploadHelper")
	private UploadHelper			uploadHelper;

	/**
	 * Decodes client bitmaps for the pixel check in checkSignImage and renders and encodes the
	 * final image in createSignImage.
	 */
	@Autowired
	@Qualifier("signature2Image")
	private Signature2Image			signature2Image;

	/**
	 * Central helper for request validation, per-session semaphores, session lookup, the Dozer
	 * mapper, the accounting adapter and exception handling.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService		baseservice;

	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;

	/**
	 * Verifies the checksum part of the encrypted signature block in storeSignature.
	 */
	@Autowired
	@Qualifier("rsaEncryptionUtil")
	private RSAEncryptionUtil		rsaEncryptionUtil;

	/**
	 * Tells whether a user and pairing token belong to the "kunde" or "berater" side, and lists
	 * temporary mobiles paired with a session.
	 */
	@Autowired
	private PairingStore			pairingStore;

	/**
	 * Provides the mobile list of a user, which receives the cancel notifications after a
	 * smartphone signature.
	 */
	@Autowired
	private UserAccessor			userAccessor;

	/**
	 * Source of the localized alert text sent when the signature checksum check fails.
	 */
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource		messageSource;
	/**
	 * Invoked after each new signature has been added to the document and accounted, before its
	 * bitmap is cleaned.
	 */
	@Autowired
	@Qualifier("signatureCreatedCallback")
	private SignatureCreatedCallback	signatureCreatedCallback;

	/**
	 * When balancing is active, storeMultipleDocuments saves the session explicitly at the end.
	 */
	@Autowired
	private BalancingCookieHelper	balancingCookieHelper;

	/**
	 * Fills request- and session-derived data into a SignatureData before it goes to the sign
	 * engine.
	 */
	@Autowired
	private SignatureAccessor		signatureAccessor;

	/**
	 * 
	 * @param data
	 *            Booleans die aussagen welche Dokumeten gelesen, geändert oder begonnen die ausgefült sind.
	 * @param sessionload
	 *            Session die über dem sessionload geladen wurde.
	 * @param authorizingSession
	 *            Session die vom autorisierende genutzt wird (wenn diffent zu sessionload)
	 * @param request
	 * @return JSONBasicResult Fehanzeige des abspeicherns der Daten.
	 * @throws Exception
	 */
	@DocumentedType(value = "Daten von mehreren Dokumenten abspeichern und eMails verschicken")
	@ResponseBody
	@RequestMapping(value = "/documents", method = RequestMethod.POST,
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
			produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured({ "CONTENT_OWNER" })
	public JSONBasicResult storeMultipleDocuments(@RequestBody JSONSessionData data, @RequestParam(value = "sessionid") SessionLoadable sessionload, @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession, HttpServletRequest request)
			throws Exception
	{

		// This first read only supplies the id used for the lock.
		Session session = sessionload.getSession();
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			// Reloads inside the lock so changes that another request holding the same semaphore
			// made before us are seen and not overwritten.
			session = sessionload.getSession();
			// validate returns a result whose error code is nonzero when the payload is rejected;
			// in that case nothing in the session has been changed yet.
			JSONBasicResult ret = (JSONBasicResult) getBaseservice().validate(data,
					JSONBasicResult.class);
			if (ret.getError().intValue() != 0)
			{
				return ret;
			}

			// A null display value keeps the session's current one; only a non-null value replaces
			// it.
			if (data.getDisplaycustomer() != null)
			{
				session.setDisplaycustomer(data.getDisplaycustomer());
			}

			if (data.getDisplayname() != null)
			{
				session.setDisplayname(data.getDisplayname());
			}
			// Any exception inside, including NoDocumentException for an unknown docid and
			// failures from the helpers, leaves as RessourceNotFoundException with key
			// error.processing; documents handled before the failing one keep their changes.
			try
			{
				// Turns true once any document of a non-external session reports a change, and is
				// never reset inside the loop.
				boolean sessionHasbeenchanged = false;

				for (JSONDocumentData docData : data.getDocuments())
				{
					Document doc;
					doc = getDocumentAccessor().getDocument(session, docData.getDocid());
					if (doc == null)
						throw new NoDocumentException();

					// Read, edited and user-filled flags are taken from the client on every
					// request, so a false value from the client clears them.
					doc.setHasbeenread(docData.isHasbeenread());
					if (session.isExtern() == false)
					{
						// bei externen Unterschriften werden immer alle Seiten vorgezeigt, daher kann gar kein Dokument geändert werden

						boolean docHasbeenchanged = docData.isHasbeenchanged();
						if (true == docHasbeenchanged)
						{
							sessionHasbeenchanged = true;
						}
						doc.setHasbeenchanged(docHasbeenchanged);
					}
					doc.setHasbeenedited(docData.isHasbeenedited());
					doc.setUserAusgefuellt(docData.isUserAusgefuellt());

					// Annotations go first, then empty signature fields, then filled ones; only
					// the filled step can refuse, by role, and its error result ends the request
					// before later documents are touched.
					storeAndDeleteAnnotations(docData, doc);
					storeEmptySignatureFields(docData, doc);
					JSONBasicResult storeFilled = storeFilledSignatureFields(request, session, docData, doc);
					if (storeFilled.getError().intValue() != 0)
					{
						return storeFilled;
					}
				}

				// A single changed document is enough to mark the whole session as no longer
				// handed out as original.
				if (true == sessionHasbeenchanged)
				{
					session.setSessionAusgehaendigtOriginal(false);
				}

				// Without balancing no explicit save happens here.
				if (balancingCookieHelper.isBalancingActive())
				{
					Log.jlog.debug("Persist session for cluster " + session.getId());
					baseservice.getSessionAccessor().saveSession(session.getId());
				}

			}
			catch (Exception e)
			{
				throw new RessourceNotFoundException("error.processing", e);
			}

			getBaseservice().validate(ret);
			return ret;
		}

	}

	/**
	 * Diese Methode speichert sowohl Annotations als auch gelöschte Annotations ab.
	 * 
	 * @param docData
	 * @param doc
	 * @throws DocumentStoreException
	 */
	protected void storeAndDeleteAnnotations(JSONDocumentData docData, Document doc) throws DocumentStoreException
	{
		// Each submitted entry is either deleted, skipped as a signature, image or signature
		// marker, or rebuilt as a fresh AnnotationData that replaces the stored one.
		for (JSONAnnotation field : docData.getAnnotations())
		{
			String fieldType = field.getType();
			String fieldId = field.getId();

			// Deletion picks the store by type: signature markers are removed from the signatures,
			// every other type from the annotations, and processing of the entry stops there.
			if (field.isDeleteit() == true)
			{
				if (ANNOTATIONTYPE.signature_marker.toString().equalsIgnoreCase(fieldType))
				{
					doc.removeSignature(fieldId);
				}
				else
				{
					/*
					 * Wird eine Annotation gelöscht dann wird in der [docData.annotations] kein Eintrag mehr vorhanden sein
					 * d.h. findAnnotationMap im JS über die [DocumentData] wird keinen Eintrag finden
					 * und macht dann auch keinen POST-Request
					 */
					doc.removeAnnotation(fieldId);
				}
				continue;

			}

			// Signature markers that are not deleted are handled by storeEmptySignatureFields and
			// storeFilledSignatureFields, not here.
			if (ANNOTATIONTYPE.signature_marker.toString().equalsIgnoreCase(fieldType) ||
					ANNOTATIONTYPE.image.toString().equalsIgnoreCase(fieldType) ||
					ANNOTATIONTYPE.signature.toString().equalsIgnoreCase(fieldType))
			{
				// Daten, Ort - oder Bilder dürfen nicht verändert werden
				// nicht speichern wenn nicht gelöscht werden soll
				continue;
			}

			// A new object is built each time; the previously stored annotation contributes only
			// its history.
			AnnotationData annotation = new AnnotationData();

			AnnotationConfiguration config = doc.getAnnotationConfig(fieldId);
			AnnotationData original = doc.getAnnotation(fieldId);
			annotation.setHistory(new HashSet<AnnotationHistory>());

			// With a server-side configuration its values win over the client's fields and the
			// annotation is fixed in place; without one the client data is mapped, defaulted and
			// marked moveable.
			if (config != null)
			{
				// FieldConfiguration für diese Definition vorhanden
				getBaseservice().getDozerBeanMapper().map(config, annotation);
				annotation.setMoveable(false);
			}
			else
			{

				getBaseservice().getDozerBeanMapper().map(field, annotation);
				annotation.setServertimestamp(TimeUtil.getUTCTimeStamp());
				if (annotation.getPossibleValues() == null)
				{
					// A client annotation without possible values gets the single value "true",
					// which mapCheckboxValue then returns for a true checkbox.
					annotation.setPossibleValues(new ArrayList<String>());
					annotation.getPossibleValues().add("true");
				}

				annotation.setMoveable(true);
			}

			// History keeps all earlier entries plus the new ones from the client; entries that
			// are equal by equals collapse because history is a HashSet.
			if (original != null && original.getHistory() != null)
			{
				annotation.getHistory().addAll(original.getHistory());
			}
			// last step of change store...
			if (field.getHistory() != null)
			{
				for (JSONAnnotationHistory hist : field.getHistory())
				{
					AnnotationHistory elem = getBaseservice().getDozerBeanMapper().map(hist, AnnotationHistory.class);
					// The user recorded on each new entry is always the current principal,
					// whatever the client sent.
					elem.setUser(getSecurityInfo().getUserCN());
					annotation.getHistory().add(elem);
				}
			}


			annotation.setId(fieldId);

			// Same lookup as config; it supplies position and type fallbacks below.
			AnnotationConfiguration domainannotation = doc.getAnnotationConfig(fieldId);
			if (config != null)
			{
				// A configured posindex overrides whatever the mapping produced.
				annotation.setPosindex(config.getPosindex());
			}

			// Null or 0 means the server assigns the index, e.g. items on page 2 with indexes 3
			// and 7 give 8.
			if (annotation.getPosindex() == null || annotation.getPosindex() == 0)
			{
				// Beim erstellen einer Anmerkung wird hier ein PosIndex erzeugt und vorab am Client mit 0 (Server muss berechnen)
				// Hier wird dann ein fester Wert für den PosIndex gesetzt (wichtig auch für Fernunterschrift)
				if (annotation.getPosition() == null)
				{
					annotation.setPosition(domainannotation.getPosition());
				}
				annotation.setPosindex(calcPosIndex(annotation, doc));
			}

			// Set after all mapping so the config mapping cannot leave an older timestamp in
			// place.
			annotation.setServertimestamp(TimeUtil.getUTCTimeStamp());

			// A blank client type is filled from the configuration and written back into the
			// field, so the checks below and later steps see the resolved type.
			if (StringUtils.isBlank(fieldType))
			{
				annotation.setType(domainannotation.getType());
				fieldType = domainannotation.getType();
				field.setType(fieldType);
			}
			// Only the four marker types are shortened; every other type keeps the value set by
			// the mapping.
			if (fieldType.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_marker.toString()))
			{
				annotation.setType("marker");
			}
			else if (fieldType.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_text.toString()))
			{
				annotation.setType("text");
			}
			else if (fieldType.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_checkbox.toString()))
			{
				annotation.setType("checkbox");
			}
			else if (fieldType.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_combo.toString()))
			{
				annotation.setType("combo");
			}


			// endsWith also matches prefixed types such as annotation_marker_checkbox, so those
			// have their text normalized too.
			if (StringUtils.isNotBlank(fieldType) && (fieldType.endsWith(ANNOTATIONTYPE.checkbox.toString()) || fieldType.endsWith(ANNOTATIONTYPE.radio.toString())))
			{
				this.mapCheckboxValue(field.getText(), annotation.getPossibleValues(), annotation);
			}
			else
			{
				annotation.setText(field.getText());
			}

			// Zum Speicher der Daten
			doc.storeText(annotation, fieldId);

		}
	}

	/**
	 * Speichert Signatur-Felder, die nicht ausgefüllt sind, also keinen Inhalt haben, im Document ab.
	 */
	protected void storeEmptySignatureFields(JSONDocumentData docData, Document doc) throws SignEngineException
	{
		for (JSONAnnotation field : docData.getAnnotations())
		{
			// Deleted signature markers were already removed in storeAndDeleteAnnotations.
			if (field.isDeleteit()) // Sign.Felder die gelöscht werden sollen ignorieren
			{
				continue;
			}

			if (!field.getType().equalsIgnoreCase("signature_marker"))
			{
				continue;
			}

			// A field counts as empty only when it has neither stroke lines nor an encrypted
			// payload; either one sends it to storeFilledSignatureFields instead.
			boolean isEmpty = (field.getSignatureData() == null || field.getSignatureData().getLines() == null || field.getSignatureData().getLines().size() == 0) && (field.getSignatureDataEncrypted() == null || field.getSignatureDataEncrypted().length() == 0);

			if (!isEmpty)
			{
				continue;
			}

			String id = field.getId();

			SignatureData signature = doc.getSignature(id);
			SignatureConfig signatureConfig = doc.getSignatureConfig(id);

			// A field that already holds a signature is never replaced by an empty placeholder.
			if (signature != null && !signature.isEmpty()) // Unterschrift-Feld, in dem schon eine Unterschrift vorhanden ist
			{
				continue;
			}

			// When a stored object exists it is updated in place, so only a newly created one has
			// to be appended below.
			SignatureData signdata = createModelSignature(doc, field, id, signature, signatureConfig);

			if (field.getSignatureBitmap() != null)
			{
				// Browser clients send a data URI; stripping the prefix keeps the stored bitmap as
				// raw base64 like that of native clients.
				if (field.getSignatureBitmap().startsWith("data:image/png;base64,"))
				{
					// Webbrowser
					String bitmap = field.getSignatureBitmap().substring("data:image/png;base64,".length());
					signdata.setSignatureBitmap(bitmap);
				}
				else
				{
					// Native Clients
					signdata.setSignatureBitmap(field.getSignatureBitmap());
				}
			}

			if (signature == null)
			{
				doc.getSignatureMap().add(signdata);
			}
		}
	}

	/**
	 * Speichert Signatur-Felder, die ausgefüllt sind, also Inhalt haben, im Document ab.
	 */
	protected JSONBasicResult storeFilledSignatureFields(HttpServletRequest request, Session session, JSONDocumentData docData, Document doc) throws SignEngineException, SignatureStoreException
	{
		// Works in two phases: the loop validates and builds all signatures of the document, and
		// only afterwards are they written through the engine.
		JSONBasicResult ret = new JSONBasicResult();
		Collection<SignatureData> newSignatures = new ArrayList<SignatureData>();
		// Records whether each id needs appending to the signature map, true when no stored object
		// existed.
		HashMap<String, Boolean> addToModelSignatures = new HashMap<String, Boolean>(); // key=signaturId, value = insert == true, update = false

		for (JSONAnnotation field : docData.getAnnotations())
		{
			if (field.isDeleteit()) // Sign.Felder die gelöscht werden sollen ignorieren
			{
				continue;
			}

			if (!field.getType().equalsIgnoreCase(ANNOTATIONTYPE.signature_marker.toString()))
			{
				continue;
			}

			boolean isEmpty = (field.getSignatureData() == null || field.getSignatureData().getLines() == null || field.getSignatureData().getLines().size() == 0) && (field.getSignatureDataEncrypted() == null || field.getSignatureDataEncrypted().length() == 0);

			if (isEmpty)
			{
				continue;
			}

			String id = field.getId();

			SignatureData signature = doc.getSignature(id);
			SignatureConfig signatureConfig = doc.getSignatureConfig(id);

			// Allowed when the field role is "berater", or the primary role list contains "*" or
			// the field's role; e.g. a null list and role "kunde" is refused.
			if (session.getSessionConfigMutable().isSignatureRoleBased())
			{
				ArrayList<String> rollenZuPrimaerUnterschrift = session.getSessionConfigMutable().getRollenZuPrimaerUnterschrift();

				if (!"berater".equalsIgnoreCase(signatureConfig.getRole()) //
						&& (rollenZuPrimaerUnterschrift == null //
								|| rollenZuPrimaerUnterschrift != null //
								&& !rollenZuPrimaerUnterschrift.contains("*") //
								&& !rollenZuPrimaerUnterschrift.contains(signatureConfig.getRole())))
				{

					// Returning here skips the second phase, so no filled signature of this
					// document is written, even ones validated earlier in the loop.
					ret.setError(1);
					ret.setMessage("Unterschrift in diesem Feld für die Rolle \"" + signatureConfig.getRole() + "\" nicht erlaubt");
					return ret;
				}
			}

			// Runs before the already-signed check, so a bad image throws SignatureStoreException
			// even for a field that is already signed; the bulk path demands more than the 50
			// pixels used in storeSignature.
			checkSignImage(field.getId(), field.getSignatureBitmap(), 500);

			if (signature != null && !signature.isEmpty()) // Unterschrift-Feld, in dem schon eine Unterschrift vorhanden ist
			{
				continue;
			}

			SignatureData signdata = createModelSignature(doc, field, id, signature, signatureConfig);
			// Styling and required flag from the configuration overwrite values mapped from the
			// client.
			copyFromConfig(signatureConfig, signdata);

			signatureAccessor.fillSignData(request, session, doc, signdata);

			if (field.getSignatureBitmap() != null)
			{
				if (field.getSignatureBitmap().startsWith("data:image/png;base64,"))
				{
					// Webbrowser
					String bitmap = field.getSignatureBitmap().substring("data:image/png;base64,".length());
					signdata.setSignatureBitmap(bitmap);
				}
				else
				{
					// Native Clients
					signdata.setSignatureBitmap(field.getSignatureBitmap());
				}
			}

			newSignatures.add(signdata);

			// Every collected signature gets an entry, so the lookup in the second loop always
			// finds one.
			addToModelSignatures.put(id, signature == null);
		}

		for (SignatureData signdata : newSignatures)
		{
			// Order matters: the engine writes the signature into the document, then the model
			// map, accounting and callback see it, and clean runs last once nothing needs the
			// bitmap anymore.
			getSignengine().addSignature(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, signdata, session.getTransaktionsnummer(), session.getSessionConfigMutable().isShowHiddenSignatures(), true);

			Boolean insert = addToModelSignatures.get(signdata.getId());

			if (insert.booleanValue())
			{
				doc.getSignatureMap().add(signdata);
			}

			// Speichere Signatur direkt in Session
			getBaseservice().getAccountingAdapter().addSignature(session, signdata, doc.getId(), request);

			this.signatureCreatedCallback.doSignatureCallback(session, signdata, request);

			signdata.clean();
		}

		ret.setError(0);
		return ret;
	}

	private void checkSignImage(String id, String img, int minNonTranspPixel) throws SignatureStoreException
	{
		// Strings shorter than 10 characters are rejected without decoding.
		if (img.length() < 10)
		{
			throw new SignatureStoreException("Signature image for " + id + " is not allowed");
		}

		BufferedImage image = signature2Image.decodeToImage(img);

		if (image == null)
		{
			throw new SignatureStoreException("Signature image for " + id + " is not allowed");
		}

		// Selects the alpha byte of the ARGB value from getRGB; any pixel with nonzero alpha
		// counts as ink.
		int mask = 0xff000000;

		int w = image.getWidth();
		int h = image.getHeight();
		int nonTransparent = 0;

		// check content
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int pixel = image.getRGB(x, y);
				if ((pixel & mask) != 0)
				{
					nonTransparent++;
				}
				// Counting stops once the threshold is passed, so large images are not scanned
				// completely; both loops break.
				if (nonTransparent > minNonTranspPixel)
				{
					break;
				}
			}
			if (nonTransparent > minNonTranspPixel)
			{
				break;
			}
		}

		// Exactly the threshold still passes, e.g. 50 pixels with threshold 50; an image narrower
		// than 30 and lower than 20 fails even with enough ink.
		if (nonTransparent < minNonTranspPixel || (w < 30 && h < 20))
		{
			throw new SignatureStoreException("Signature image for " + id + " is not allowed");
		}
	}

	/**
	 * Erzeugt Bitmap aus Signatur-Daten
	 *
	 * @param signdata
	 */
	protected void createSignImage(SignatureData signdata, String bitmap)
	{
		// Bei der MobileSmartphone-Unterschrift wird eine low-profile Bitmap
		// übergeben, sonst nicht
		if (bitmap != null)
		{
			// The supplied bitmap is set only so the rendering can use it; the encoded rendering
			// replaces it right after.
			signdata.setSignatureBitmap(bitmap);
		}

		// The stored bitmap ends up as the encoded image rendered from signdata, not the client's
		// upload.
		BufferedImage image = signature2Image.createSignatureImageAWT(signdata, 0d, 0d); // passt die Größe automatisch an
		signdata.setSignatureBitmap(signature2Image.encodeToString(image));
	}

	protected void copyFromConfig(SignatureConfig signatureConfig, SignatureData signdata)
	{
		// Without a configuration only required is reset to false; all styling values stay as
		// mapped.
		if (signatureConfig != null)
		{
			signdata.setRequired(signatureConfig.getRequired());
			signdata.setFont(signatureConfig.getFont());
			signdata.setMaxlen(signatureConfig.getMaxlen());
			signdata.setScript(signatureConfig.getScript());
			signdata.setBackgroundcolor(signatureConfig.getBackgroundcolor());
			signdata.setBordercolor(signatureConfig.getBordercolor());
			signdata.setBordersize(signatureConfig.getBordersize());
			signdata.setBorderstyle(signatureConfig.getBorderstyle());
			signdata.setQuickinfo(signatureConfig.getQuickinfo());
			signdata.setVisibility(signatureConfig.getVisibility());
			signdata.setTextcolor(signatureConfig.getTextcolor());
			signdata.setTextalign(signatureConfig.getTextalign());
		}
		else
		{
			signdata.setRequired(false);
		}

	}

	/**
	 * Create Domainobject signature for persistence
	 */
	protected SignatureData createModelSignature(Document doc, JSONAnnotation field, String id, SignatureData signature, SignatureConfig signatureConfig)
	{
		// Reusing the stored object means every change below alters the signature already held in
		// the document.
		SignatureData signdata = signature;
		if (signdata == null)
		{
			signdata = new SignatureData();
		}

		if (field.getSignatureData() != null)
		{
			getBaseservice().getDozerBeanMapper().map(field.getSignatureData(), signdata);
		}

		// A configured position always wins over the client's and is taken from deepcopy rather
		// than the config's own PagePosition.
		if (signatureConfig != null)
		{
			signdata.setPosition(signatureConfig.getPosition().deepcopy());
			signdata.setPosindex(signatureConfig.getPosindex());
		}
		else
		{
			if (field.getPosition() != null)
			{
				if (signdata.getPosition() == null)
				{
					signdata.setPosition(new PagePosition());
				}
				// Saved and restored around the mapping so the reference from the earlier position
				// survives.
				String fieldref = signdata.getPosition().getFieldref();
				getBaseservice().getDozerBeanMapper().map(field.getPosition(), signdata.getPosition());
				signdata.getPosition().setFieldref(fieldref); // the dozerbeanmapper sets the fieldref null
			}
		}
		// Null or 0 lets calcPosIndex assign the next free index on the signature's page.
		if (signdata.getPosindex() == null || signdata.getPosindex() == 0)
		{
			signdata.setPosindex(calcPosIndex(signdata, doc));
		}
		if (field.getSignatureDataEncrypted() != null)
		{
			signdata.setSignatureDataEncrypted(field.getSignatureDataEncrypted());
		}
		if (field.getSignatureInfo() != null)
		{
			signdata.setSignatureInfo(new SignatureInfo());
			getBaseservice().getDozerBeanMapper().map(field.getSignatureInfo(), signdata.getSignatureInfo());
		}

		// objekt data
		if (field.isRequired())
		{
			signdata.setRequired(field.isRequired());
		}

		signdata.setId(id);

		return signdata;
	}

	/**
	 * Create Domainobject signature for persistence
	 */
	protected SignatureData createModelSignature(Document doc, JSONStoreSignature data, String id, SignatureData signature, SignatureConfig signatureConfig)
	{
		// Same steps as the JSONAnnotation overload, with the IMEI added and without touching the
		// required flag.
		SignatureData signdata = signature;
		if (signdata == null)
		{
			signdata = new SignatureData();
		}

		if (data.getSignaturedata() != null)
		{
			getBaseservice().getDozerBeanMapper().map(data.getSignaturedata(), signdata);
		}

		if (signatureConfig != null)
		{
			signdata.setPosition(signatureConfig.getPosition().deepcopy());
			signdata.setPosindex(signatureConfig.getPosindex());
		}
		else
		{
			if (data.getPosition() != null)
			{
				if (signdata.getPosition() == null)
				{
					signdata.setPosition(new PagePosition());
				}
				String fieldref = signdata.getPosition().getFieldref();
				getBaseservice().getDozerBeanMapper().map(data.getPosition(), signdata.getPosition());
				signdata.getPosition().setFieldref(fieldref); // the dozerbeanmapper sets the fieldref null
			}
		}
		if (signdata.getPosindex() == null || signdata.getPosindex() == 0)
		{
			signdata.setPosindex(calcPosIndex(signdata, doc));
		}

		if (data.getImei() != null)
		{
			signdata.setImei(data.getImei());
		}
		if (data.getSignatureDataEncrypted() != null)
		{
			signdata.setSignatureDataEncrypted(data.getSignatureDataEncrypted());
		}
		if (data.getSignatureInfo() != null)
		{
			signdata.setSignatureInfo(new SignatureInfo());
			getBaseservice().getDozerBeanMapper().map(data.getSignatureInfo(), signdata.getSignatureInfo());
		}

		signdata.setId(id);

		return signdata;
	}

	/**
	 * Berechnet den PositionIndex für ein ICommonAnnotationData Objekt
	 *
	 * @param data
	 * @param doc
	 * @return
	 */
	protected int calcPosIndex(ICommonAnnotationData data, Document doc)
	{
		// Returns one more than the highest posindex found on the same page across signature
		// configs, annotation configs, annotations and signatures; a page with nothing on it
		// yields 1.
		int page = data.getPosition().getPage();

		int maxTabIndex = 0;

		for (IFieldConfiguration config : doc.getSignatureConfigMap())
		{
			maxTabIndex = calcMaxIndex(config.getPosition(), config.getPosindex(), maxTabIndex, page);
		}
		for (IFieldConfiguration config : doc.getAnnotationConfigMap())
		{
			maxTabIndex = calcMaxIndex(config.getPosition(), config.getPosindex(), maxTabIndex, page);
		}
		for (AnnotationData annot : doc.getAnnotationMap())
		{
			maxTabIndex = calcMaxIndex(annot.getPosition(), annot.getPosindex(), maxTabIndex, page);
		}
		for (SignatureData signatureData : doc.getSignatureMap())
		{
			// A null index would fail when unboxed into calcMaxIndex's int parameter, so such
			// signatures are left out.
			if (signatureData.getPosindex() != null) // macht kuzzeitig Probleme
				maxTabIndex = calcMaxIndex(signatureData.getPosition(), signatureData.getPosindex(), maxTabIndex, page);
		}

		return maxTabIndex + 1;
	}

	protected int calcMaxIndex(PagePosition pos, int posIndex, int maxTabIndex, int page)
	{
		// Items on other pages leave the running maximum unchanged.
		if (pos.getPage().intValue() == page)
		{
			maxTabIndex = Math.max(maxTabIndex, posIndex);
		}
		return maxTabIndex;
	}


	/**
	 * /rest/store/signature (POST)
	 *
	 * @param data
	 * @param req
	 * @return
	 * @throws RessourceNotFoundException
	 * @throws ValidationException
	 */
	@DocumentedType(value = "Eine Unterschriften vom Client abliefern")
	@ResponseBody
	@RequestMapping(value = "/signature", method = RequestMethod.POST,
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
			produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured({ "CONTENT_OWNER" })
	public JSONStoreSignatureResult storeSignature(@RequestBody JSONStoreSignature data, HttpServletRequest req) throws RessourceNotFoundException, ValidationException
	{
		// Rejected payloads return before the session is even read.
		JSONStoreSignatureResult ret = (JSONStoreSignatureResult) getBaseservice().validate(data, JSONStoreSignatureResult.class);

		Log.jlog.debug("Storing signature with id: "+data.getSignatureid());

		if (ret.getError().intValue() != 0)
		{
			return ret;
		}
		try
		{
			Session session = null;
			// als erstes muss die Session refreshed werden, ohne Session ist sie abgelaufen
			session = getBaseservice().getSessionAccessor().getSession(data.getSessionid());
			if (null == session)
			{
				ret.setError(1);
				ret.setMessage("Ihre Session ist abgelaufen.");
				return ret;
			}
			else if (!StringUtils.isNotBlank(data.getSignatureDataEncrypted()))
			{
				ret.setError(1);
				ret.setMessage("Keine Verschlüsselung vorhanden.");
				return ret;
			}
			else
			{
				// Prüfsumme
				String[] signatureSeparated = data.getSignatureDataEncrypted().split(":::");
				if (null != signatureSeparated && signatureSeparated.length > 1)
				{
					String bioSignature = signatureSeparated[0];
					String encChecksum = signatureSeparated[1];
					try
					{
						// A mismatch or any exception from the check sends a FEHLER notification
						// to the session's user and returns the localized alert without storing
						// anything.
						if (!rsaEncryptionUtil.checkBlockWithEncryptedChecksum(bioSignature, encChecksum))
						{
							// Pruefung der RSA-Prüfsumme ist beim Server fehlgeschlagen
							// Es besteht der begründete Verdacht auf eine ungewollte Manipulation
							// des sicherheitsrelevanten BIPRO-Blocks während des Transportes
							Log.jlog.error("alert.error.possibletransportmanipulation. data:" + data.getSignatureDataEncrypted());
							// Warnnachricht an die Gegenstelle senden (Nachricht muss zur Anzeige gebracht werden)
							String findUseridForSession = processservice.findUseridForSession(session, data.getClienttype());
							JSONSendNotification json = processservice.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc", NotificationId.FEHLER.name(), findUseridForSession, messageSource.getMessage("alert.error.possibletransportmanipulation"), true);
							processservice.sendNotification(json, findUseridForSession);
							ret.setError(1);
							ret.setMessage(messageSource.getMessage("alert.error.possibletransportmanipulation"));
							return ret;
						}
						else
						{
							// From here on the stored encrypted data is the block alone, without
							// the checksum part.
							data.setSignatureDataEncrypted(bioSignature);
						}
					}
					catch (Exception e)
					{
						Log.jlog.error("alert.error.possibletransportmanipulation. Exception: " + e.getMessage() + " Cause: " + e.getCause() + " data:" + data.getSignatureDataEncrypted());
						// Warnnachricht an die Gegenstelle senden (Nachricht muss zur Anzeige gebracht werden)
						String findUseridForSession = processservice.findUseridForSession(session, data.getClienttype());
						JSONSendNotification json = processservice.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc", NotificationId.FEHLER.name(), findUseridForSession, messageSource.getMessage("alert.error.possibletransportmanipulation"), true);
						processservice.sendNotification(json, findUseridForSession);

						ret.setError(1);
						ret.setMessage(messageSource.getMessage("alert.error.possibletransportmanipulation"));
						return ret;
					}

				}
				else
				{
					ret.setError(1);
					ret.setMessage(messageSource.getMessage("alert.error.possibletransportmanipulation"));
					return ret;
				}
			}

			// Reloading under the lock gives the newest state; everything up to the end of the
			// handler runs while holding it.
			synchronized (baseservice.getSemaphore(session.getId()))
			{


				session = baseservice.getSessionAccessor().getSession(session.getId());

				Document doc = session.getDocument(data.getDocid());

				// Both checks throw DocumentStoreException, which the outer catch rethrows wrapped
				// as RessourceNotFoundException.
				if (false == doc.getDocumentStorage().getDocumentType().isCanbesigned())
					throw new DocumentStoreException("Dokumente von diesem Type können nicht unterschrieben werden.");

				if (doc.isReadonly())
					throw new DocumentStoreException("Dokumente von diesem Typ können nicht verändert werden.");

				String signid = data.getSignatureid();
				SignatureData signature = doc.getSignature(signid);
				SignatureConfig signatureConfig = doc.getSignatureConfig(signid);



				// A "kunde" device may sign fields with role "kunde" or roles in the secondary
				// list, a "berater" device fields with role "berater" or roles in the primary
				// list; "*" opens every role.
				if (session.getSessionConfigMutable().isSignatureRoleBased())
				{
					if (this.pairingStore.isKunde(data.getUser(), data.getPairingToken()))
					{
						ArrayList<String> rollenZuSekundaerUnterschrift = session.getSessionConfigMutable().getRollenZuSekundaerUnterschrift();
						if (!"kunde".equalsIgnoreCase(signatureConfig.getRole()) //
								&& (rollenZuSekundaerUnterschrift == null //
										|| rollenZuSekundaerUnterschrift != null //
										&& !rollenZuSekundaerUnterschrift.contains("*") //
										&& !rollenZuSekundaerUnterschrift.contains(signatureConfig.getRole()))) {

							ret.setError(1);
							ret.setMessage("Unterschrift in diesem Feld für die Rolle \"" + signatureConfig.getRole() + "\" nicht erlaubt");
							return ret;
						}
					}
					else if (this.pairingStore.isBerater(data.getUser(), data.getPairingToken()))
					{
						ArrayList<String> rollenZuPrimaerUnterschrift = session.getSessionConfigMutable().getRollenZuPrimaerUnterschrift();
						if (!"berater".equalsIgnoreCase(signatureConfig.getRole()) //
								&& (rollenZuPrimaerUnterschrift == null //
										|| rollenZuPrimaerUnterschrift != null //
										&& !rollenZuPrimaerUnterschrift.contains("*") //
										&& !rollenZuPrimaerUnterschrift.contains(signatureConfig.getRole()))) {

							ret.setError(1);
							ret.setMessage("Unterschrift in diesem Feld für die Rolle \"" + signatureConfig.getRole() + "\" nicht erlaubt");
							return ret;
						}
					}
					else
					{
						ret.setError(1);
						ret.setMessage("Keine passende Rolle gefunden");
						return ret;
					}
				}

				// An existing signature is never overwritten; the waiting sign client is removed
				// so the session stops waiting for this field.
				if (signature != null && !signature.isEmpty()) // Unterschrift-Feld, in dem schon eine Unterschrift vorhanden ist
				{
					ret.setError(1);
					ret.setMessage("Signatur kann nicht überschrieben werden.");
					session.removeWaitingSignClient();
					return ret;
				}

				// Requires more than the threshold of 50 inked pixels, a lower bar than the bulk
				// path.
				checkSignImage(data.getSignatureid(), data.getSignatureBitmap(), 50);

				signature = createModelSignature(doc, data, signid, signature, signatureConfig);

				// bei bestehendem Template: signature wurde hier aus Document erstellt
				if (false == doc.getSignatureMap().contains(signature))
					doc.getSignatureMap().add(signature);
				// Runs after createModelSignature so configuration styling overrides values mapped
				// from the client.
				copyFromConfig(signatureConfig, signature);

				signatureAccessor.fillSignData(req, session, doc, signature);

				// Renders the final bitmap before accounting, the engine and the callback consume
				// the signature.
				createSignImage(signature, data.getSignatureBitmap());

				// Speichere Signatur direkt in Session
				getBaseservice().getAccountingAdapter().addSignature(session, signature, doc.getId(), req);

				// Add SignatureData to pdf
				getSignengine().addSignature(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, signature, session.getTransaktionsnummer(), session.getSessionConfigMutable().isShowHiddenSignatures(), true);
				this.signatureCreatedCallback.doSignatureCallback(session, signature, req);

				// wipe the base64 bitmap from the heap space
				signature.clean();

				ret.setSignid(signid);

				// Only these client types trigger device notifications and the removal of the
				// waiting sign client.
				if ("smartphone".equals(data.getClienttype()) || "smartphonekunde".equals(data.getClienttype()) || "upad".equals(data.getClienttype()))
				{
					// App-legitimierte Session
					// nur wenn Smartphone als Referenz benutzt wird

					String findUseridForSession = this.processservice.findUseridForSession(session, data.getClienttype());
					// When the session resolves to "Server", the user from the request receives
					// the notification instead.
					if (findUseridForSession.equals("Server"))
					{
						findUseridForSession = data.getUser();
					}

					JSONSendNotification json = processservice.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc", NotificationId.UNTERSCHRIFT_SIGNATUR.name(), findUseridForSession, signid, true);
					JSONSendNotificationResponse response = processservice.sendNotification(json, findUseridForSession);
					// A notification error marks the result but does not stop the cancel messages;
					// the signature is already stored.
					if (response.getError() > 0)
					{
						ret.setError(1);
						ret.setMessage(response.getMessage());
					}

					// Abbruch an alle anderen gepaarten Geräte (temporäre und dem Benutzer zugeordnete) senden
					List<MobileTemporary> tempMobile = pairingStore.findTemporaryMobilesForSession(data.getSessionid(), "smartphonekunde".equals(data.getClienttype()));
					Set<Mobile> mobileUser = this.userAccessor.getUser(findUseridForSession).getMobileListe();

					if(tempMobile != null) {
						for (MobileTemporary mobile : tempMobile) {
							if (!mobile.getId().equals(data.getPairingToken())) {
								this.processservice.sendNotification(this.processservice.createJSONSendNotificationObject("server", data.getSessionid(), data.getClienttype(), NotificationId.UNTERSCHRIFT_ABBRUCH.name(), findUseridForSession, "abbruch", true, mobile.getId()), findUseridForSession);
							}
						}
					}

					if(mobileUser != null) {
						for (Mobile mobile : mobileUser) {
							if (!mobile.getId().equals(data.getPairingToken())) {
								this.processservice.sendNotification(processservice.createJSONSendNotificationObject("server", data.getSessionid(), data.getClienttype(), NotificationId.UNTERSCHRIFT_ABBRUCH.name(), findUseridForSession, "abbruch", true, mobile.getId()), findUseridForSession);
							}
						}
					}

					session.removeWaitingSignClient();
				}
			}
		}
		catch (RessourceNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RessourceNotFoundException("Internal error storing signature", e);
		}

		getBaseservice().validate(ret);
		return ret;
	}

	/**
	 * CheckboxValue wird entsprechend der Checkbox-Vorgaben auf true oder false gesetzt.
	 * 
	 * @param fieldText
	 * @param posValues
	 * @param annotation
	 */
	protected void mapCheckboxValue(String fieldText, List<String> posValues, AnnotationData annotation)
	{
		// Case-insensitive "true" maps by the number of possible values: none gives "Yes", one
		// gives that value, e.g. ["On"] gives "On", more gives "true"; any other text gives "Off".
		String strOff = "Off";
		String strTrue = "true";
		String strYes = "Yes";
		int size = posValues.size();
		if (fieldText.equalsIgnoreCase(strTrue))
		{
			if (size == 0)
			{
				annotation.setText(strYes);
			}
			else if (size == 1)
			{
				annotation.setText(posValues.get(0));
			}
			else
			{
				annotation.setText(strTrue);
			}
		}
		else
		{
			annotation.setText(strOff);
		}

	}

	/**
	 * @param request
	 * @param response
	 * @param pairingToken
	 * @param filesize
	 * @param filename
	 * @param displayname
	 * @param ds
	 * @return
	 * @throws Throwable
	 */
	@DocumentedType(value = "Foto Upload")
	@RequestMapping(value = "/photo", method = RequestMethod.POST, consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces = MediaType.TEXT_HTML_VALUE)
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public String uploadphotostream(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "filesize", required = false) Long filesize, @RequestParam(value = "filename") String filename, @RequestParam(value = "uploader") String uploader, @RequestParam(value = "displayname", required = false) String displayname, @RequestParam(value = "sessionid") Session s, @RequestParam(value = "productid", required = false) String productid, @RequestParam(value = "pairingToken") String pairingToken, @RequestParam(value = "user") String user, InputStream ds) throws Throwable
	{

		// Locks and reloads the session like the other handlers before the upload changes it.
		synchronized (baseservice.getSemaphore(s.getId()))
		{
			s = baseservice.getSessionAccessor().getSession(s.getId());

			// nicht über das gesicherte uploaddocumentstream: dessen Prüfung kennt nur die Browser-Sitzung, nicht das Pairing-Token des Geräts
			String result = "{\"success\":\"" + getConfigurationService().upload(request, filesize, IOUtil.makefilename(filename), s, null, ds).getMessage() + "\"}";
			// Sent after the upload succeeded and still inside the lock; an upload exception skips
			// it.
			sendFotoSuccessNotification(s.getId(), uploader);
			return result;
		}
	}

	@DocumentedType(value = "Foto Upload")
	@RequestMapping(value = "/photo", method = RequestMethod.POST, consumes = "multipart/form-data", produces = MediaType.TEXT_HTML_VALUE)
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public String uploadphotostream(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "filesize", required = false) Long filesize, @RequestParam(value = "filename") String filename, @RequestParam(value = "uploader") String uploader, @RequestParam(value = "displayname", required = false) String displayname, @RequestParam(value = "sessionid") Session s, @RequestParam(value = "productid", required = false) String productid, @RequestParam(value = "pairingToken") String pairingToken, @RequestParam(value = "user") String user, MultipartFile file) throws Throwable
	{
		synchronized (baseservice.getSemaphore(s.getId()))
		{
			s = baseservice.getSessionAccessor().getSession(s.getId());

			// nicht über das gesicherte uploaddocumentstreammultipart: dessen Prüfung kennt nur die Browser-Sitzung, nicht das Pairing-Token des Geräts
			String result = getConfigurationService().uploaddocumentmultiparttext(request, response, filesize, filename, s, null, file);
			sendFotoSuccessNotification(s.getId(), uploader);
			return result;
		}
	}

	public void sendFotoSuccessNotification(String sessionid, String uploader) throws SessionNotFoundException, ValidationException
	{
		// Only a smartphone uploader is notified; other uploader values return without action.
		if ("smartphone".equals(uploader))
		{
			// Looked up again by id because only the id is passed; when called from the upload
			// handlers the session lock is already held by this thread.
			Session s = baseservice.getSessionAccessor().getSession(sessionid);
			String userid = this.processservice.findUseridForSession(s, "smartphone");

			this.getProcessservice().sendNotification(this.getProcessservice().createJSONSendNotificationObject("smartphone", sessionid, "pc", NotificationId.FOTO_ERFOLGREICH.name(), userid, "Foto erfolgreich übertragen.", true), userid);
		}
	}

	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception
	{
		// Every exception from this controller's handlers, including the wrapped
		// RessourceNotFoundException, is turned into the response by the base service.
		getBaseservice().handleExceptions(request, response, exp);
	}

	/** * GETTER AND SETTER ** */

	/**
	 * 
	 * @param signengine
	 *            Injected
	 */
	public void setSignengine(ISignEngine signengine)
	{
		// Replaces the engine used by both storing paths, which read it through getSignengine.
		this.signengine = signengine;
	}

	/**
	 * 
	 * @return Signengine getter.
	 * 
	 */
	public ISignEngine getSignengine()
	{
		return this.signengine;
	}

	/**
	 * 
	 * @param securityInfo
	 *            Injected.
	 */
	public void setSecurityInfo(SecurityInfo securityInfo)
	{
		this.securityInfo = securityInfo;
	}

	/**
	 * 
	 * @return SecurityInfo getter
	 */
	public SecurityInfo getSecurityInfo()
	{
		// Read by storeAndDeleteAnnotations for the CN of new history entries.
		return this.securityInfo;
	}

	public void setDocumentAccessor(DocumentAccessor documentAccessor)
	{
		this.documentAccessor = documentAccessor;
	}

	/**
	 * storeMultipleDocuments resolves every submitted docid through this getter.
	 */
	public DocumentAccessor getDocumentAccessor()
	{
		return this.documentAccessor;
	}

	public void setProcessservice(InSignProcessService processservice)
	{
		this.processservice = processservice;
	}

	/**
	 * sendFotoSuccessNotification reaches the process service through this getter, the other
	 * handlers through the field; both see the same object.
	 */
	public InSignProcessService getProcessservice()
	{
		return this.processservice;
	}

	public void setConfigurationService(InSignConfigurationService configurationService)
	{
		this.configurationService = configurationService;
	}

	/**
	 * Both photo upload handlers obtain the configuration service through this getter.
	 */
	public InSignConfigurationService getConfigurationService()
	{
		return this.configurationService;
	}

	public void setUploadHelper(UploadHelper uploadHelper)
	{
		this.uploadHelper = uploadHelper;
	}

	public UploadHelper getUploadHelper()
	{
		return this.uploadHelper;
	}

	public void setSignature2Image(Signature2Image signature2Image)
	{
		this.signature2Image = signature2Image;
	}

	public Signature2Image getSignature2Image()
	{
		return this.signature2Image;
	}

	public void setBaseservice(InSignBaseService baseservice)
	{
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice()
	{
		// Most handlers call through this getter, some use the field directly; setBaseservice
		// changes both.
		return this.baseservice;
	}

	public void setPairingStore(PairingStore pairingStore)
	{
		this.pairingStore = pairingStore;
	}

	/**
	 * Same store that decides the role checks and the device list in storeSignature.
	 */
	public PairingStore getPairingStore()
	{
		return this.pairingStore;
	}

	public void setUserAccessor(UserAccessor userAccessor)
	{
		this.userAccessor = userAccessor;
	}

	/**
	 * Supplies the user whose mobiles receive cancel notifications.
	 */
	public UserAccessor getUserAccessor()
	{
		return this.userAccessor;
	}

	public IS2MessageSource getMessageSource()
	{
		// Holds the source of the checksum alert text.
		return messageSource;
	}

	public void setMessageSource(IS2MessageSource messageSource)
	{
		this.messageSource = messageSource;
	}

	public void setSignatureCreatedCallback(SignatureCreatedCallback signatureCreatedCallback)
	{
		this.signatureCreatedCallback = signatureCreatedCallback;
	}

	public SignatureCreatedCallback getSignatureCreatedCallback()
	{
		// Returns the callback invoked once per newly stored signature in both storing paths.
		return signatureCreatedCallback;
	}


}
