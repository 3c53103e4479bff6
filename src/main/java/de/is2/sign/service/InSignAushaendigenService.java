/*
 * Spring MVC controller for confirming a document handover ("Aushaendigung") by token and for
 * reading back the confirmation time. `bestaetigen` first records the confirmation timestamp,
 * either on the handover held in memory or through the session DAO. Only on a first confirmation
 * does it find the session (cache first, then database), lock that session's semaphore and reload
 * it. It then builds a map of metadata from the handover types and the session's documents and
 * saves the session by id. `getBestaetigungsdatum` takes the same per-session semaphore and
 * returns the first confirmed timestamp. One shared date formatter is used only inside
 * `synchronized` blocks.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.security.NoSessionException;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONGenericResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles requests under "/aushaendigung"; its collaborators are injected by bean qualifier, and
 * the setters below let them be replaced.
 */
@Controller
@RequestMapping("/aushaendigung")
public class InSignAushaendigenService {
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseService;
	
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;
	
	@Autowired
	@Qualifier("signEngine")
	protected ISignEngine signengine;
	
	@Autowired
	protected InSignProcessService processService;

	/**
	 * `SimpleDateFormat` is not thread-safe and this single instance is shared by all requests to
	 * the controller, so it is only used inside `synchronized (dateformat)`.
	 */
	final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Metadaten zu einer Aushändigung.
	 *
	 */
	@Deprecated
	@DocumentedType("Kunde bestätigt den Empfang der ausgehändigten Dokumenten.")
	@RequestMapping(value = "/bestaetigen", method = { RequestMethod.POST, RequestMethod.GET }, produces = { "text/html" })
	public String bestaetigen(@RequestParam(value = "token", required = true) String token) throws Exception {
		
		// Aushaendigen in der Datenbank: Setze Bestätigungstimestamp
		boolean bereitsBestaetigt = false;
		// A handover found here is updated in memory, and that change is written when
		// `saveSession` runs at the end.
		Aushaendigung aushaendigung = baseService.getSessionAccessor().findAushaendigungByBestaetigenToken(token);
		// Taken once, so the in-memory path and the DAO path store the same instant.
		Date bestaetigungszeitpunkt = new Date();
		if (aushaendigung != null) {
			// An existing timestamp is never overwritten; a repeated click keeps the first
			// confirmation and skips the metadata step.
			if (aushaendigung.getBestaetigtTimestamp() != null) { // Dokumente wurden bereits bestaetigt
				bereitsBestaetigt = true;
			} else { // Setze Bestaetigungszeitpunkt
				aushaendigung.setBestaetigtTimestamp(bestaetigungszeitpunkt);
			}
		} else { // Noch nicht im Current Cluster Node, in der Datenbank speichern
			// A `false` return means no row was updated; the second query tells an invalid or
			// expired token (which throws) apart from one that was already confirmed.
			if (!baseService.getSessionAccessor().getSessiondao().setAushaendigungBestaetigungsdatum(token, bestaetigungszeitpunkt)) {
				if (!baseService.getSessionAccessor().getSessiondao().hasAushaendigungBestaetigsdatum(token)) {
					throw new Exception("Der Bestätigungslink ist abgelaufen oder ungültig. Bitte fordern Sie einen neuen an.");
				} else { // Dokumente wurden bereits bestaetigt
					bereitsBestaetigt = true;
				}
			}
		}
		
		// Repeat confirmations skip everything below and go straight to the result view.
		if (!bereitsBestaetigt) {
			// Session-Id zuerst im Cache, dann in der Datenbank suchen
			String sessionId = baseService.getSessionAccessor().findSessionIdByAushaendigung(token);
			if(null == sessionId)
				sessionId =  baseService.getSessionAccessor().getSessiondao().getSessionIdByAushaendigung(token);
			if (null == sessionId)
				throw new NoSessionException();
			Session session = baseService.getSession(sessionId);
			// A session that is not held in memory is loaded from the database by its id into the store.
			if(null == session)
				session =  baseService.getSessionAccessor().loadSession(sessionId, null, null);
			if (null == session) 
				throw new NoSessionException();
			
			// The per-session semaphore serializes this with other requests on the same session,
			// such as `getBestaetigungsdatum`; the reload happens inside the lock so the state
			// read afterwards is current.
			synchronized (baseService.getSemaphore(session.getId())) {
				
				// reload session
				session = baseService.getSession(session.getId());
				// From here on, the session used is the one from the accessor, which is also what
				// saves it by id at the end.
				session = baseService.getSessionAccessor().getSession(session.getId());
				// After a DAO-path confirmation no handover object was available earlier, so the
				// token lookup is retried once the session is loaded.
				if (null == aushaendigung)
					aushaendigung = baseService.getSessionAccessor().findAushaendigungByBestaetigenToken(token);
				
				HashMap<String, String> metaInfos = new HashMap<String, String>();
				
				// "Datei" and "Papier" only record the channel. All three types write the same
				// "dokumenteper" key, so with types {"Papier", "E-Mail"} a single entry remains,
				// holding whichever type the set yields last.
				Set<String> typen = aushaendigung.getTypen();
				if(null != typen)
					for(Iterator<String> iterator = typen.iterator(); iterator.hasNext();) {
						String aushaendigungsTyp = iterator.next();
						
						if("Datei".equals(aushaendigungsTyp)) {
							metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.dokumenteper"), aushaendigungsTyp);
						} else if("Papier".equals(aushaendigungsTyp)) {
							metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.dokumenteper"), aushaendigungsTyp);
						} else if("E-Mail".equals(aushaendigungsTyp)) {
							metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.dokumenteper"), aushaendigungsTyp);
							// The recipient key takes the channel name as a parameter, so the
							// e-mail and SMS recipients get separate keys; two addresses become
							// one value joined by ", ".
							metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.empfaenger", new Object[] { aushaendigungsTyp }),
									StringUtils.join(aushaendigung.getEmail(), ", ")
									);
							// `isNotBlank` skips null, empty and whitespace-only values, so no
							// empty zip entries are added.
							if (StringUtils.isNotBlank(aushaendigung.getZipInfo())) {
								metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.zip"), aushaendigung.getZipInfo());	
							}
							if (StringUtils.isNotBlank(aushaendigung.getZipPw())) {
								metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.zippw"), aushaendigung.getZipPw());
							}
							// The session configuration decides whether the password channel is
							// recorded as "SMS" with its recipients, or as the handover type
							// itself, "E-Mail".
							if(session.getSessionConfigMutable().isSmsVersandEnabled()) {
								metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.passwortper"), "SMS");
								metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.empfaenger", new Object[] { "SMS" }),
										StringUtils.join(aushaendigung.getSms(), ", ")
										);
							} else {
								metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.passwortper"), aushaendigungsTyp);	
							}
						}
					}			
				synchronized (dateformat) {
					metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.aushdatum"), dateformat.format(aushaendigung.getTimestamp()));
					metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.empfaengsbestaetigung"), dateformat.format(aushaendigung.getBestaetigtTimestamp()));
				}
				
				// Using a set means two documents with identical name, page count, size and
				// checksum give one entry. Each entry reads like "Vertrag.pdf (Seitenzahl: 3,
				// Dateigröße: 1024 bytes, Prüfsumme: abc)". The join order follows the `HashSet`,
				// not the document list.
				Set<String> metaInformationenDokumente = new HashSet<>();
				for (Iterator<Document> iterator = session.getDocumentList().iterator(); iterator.hasNext();) {
					Document document = iterator.next();
					
					metaInformationenDokumente.add(document.getDisplaynameNullAsEmpty() +
							" (Seitenzahl: " + document.getNumberOfPages() + 
							", Dateigröße: " + document.getDocumentStorage().getFileSize() + " bytes" +
							", Prüfsumme: " + document.getDocumentStorage().getChecksum() + ")"
							);
					
				}
				metaInfos.put(messageSource.getMessage("aushaendigen.bestaetigungspflicht.metakey.dokumente"), StringUtils.join(metaInformationenDokumente, "; "));			
				
				for(Iterator<Document> iterator = session.getDocumentList().iterator(); iterator.hasNext();) {
					Document document = iterator.next();
					
				}
				
				// Persists the session by id, including the confirmation timestamp set on the
				// in-memory handover.
				baseService.getSessionAccessor().saveSession(session.getId());
			} // end synchronized
		}

		// The same view is returned for a first confirmation and for a repeated one.
		return "aushaendigungbestaetigt";
	}
	
	
	/**
	 * Returns empfangsbestaetigungsdatum of first confirmed aushaendigung.
	 *
	 * @throws Exception
	 */
	@Deprecated
	@DocumentedType(value = "Liefert Bestätigungsdatum der Aushändigung", publicapi = true)
	@ResponseBody
	@RequestMapping(value = "/getBestaetigungsdatum", method = { RequestMethod.POST, RequestMethod.GET }, consumes = { "*/*" }, produces = { "application/json", "application/xml" } )
	@Secured("CONTENT_OWNER")
	public JSONGenericResult getBestaetigungsdatum(

			// required: sessionid
			@NotEmpty @RequestParam("sessionid") Session session) throws Exception {
		
		// Locks on the session's id, then reloads the session through the accessor so the handover
		// timestamps read are current.
		synchronized (baseService.getSemaphore(session.getId())) {
			session = this.baseService.getSessionAccessor().getSession(session.getId());
			
			JSONGenericResult res = new JSONGenericResult();
			getBestaetigungstimestampFromSession(session, res);
			// Error 0 is set even when no handover was confirmed; in that case this class never
			// sets a result.
			res.setError(0);
			return res;
		}
	}
	
	@Deprecated
	private void getBestaetigungstimestampFromSession(Session session, JSONGenericResult res)  {
		// Handovers are scanned in list order, and the first one with a timestamp wins. It is
		// written into a one-entry map as "yyyy-MM-dd HH:mm:ss" using a formatter created for this
		// call, so no lock is needed.
		for (Aushaendigung aushaendigung: session.getAusgehaendigt()) {
			if (aushaendigung.getBestaetigtTimestamp() != null) {
				res.setResult(new HashMap<String, Object>(1));
				res.getResult().put("bestaetigungsdatum", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(aushaendigung.getBestaetigtTimestamp()));
				break;
			}
		}
		
	}

	/**
	 * Accessors for the injected services; `messageSource` has none and can only be injected.
	 */
	public void setBaseService(InSignBaseService baseService) {
		this.baseService = baseService;
	}

	public InSignBaseService getBaseService() {
		return baseService;
	}
	
	public void setSignengine(ISignEngine signengine) {
		this.signengine = signengine;
	}

	public ISignEngine getSignengine() {
		return signengine;
	}

	public void setProcessService(InSignProcessService processService) {
		this.processService = processService;
	}

	public InSignProcessService getProcessService() {
		return processService;
	}
}
