/*
 * Spring MVC controller under /extern that serves the external customer side of a signing session
 * and lets the session owner hand the session out, query it, update it and take it back. The two
 * setExternal methods create external users through ExternUsersCreator, mail them and flag the
 * session as extern (and multi-user when more than one user exists). The customer enters through
 * externBearbeiten, can request a password by mail or SMS in sendPW, and finishes through
 * zurueckgeben, which runs finishExternBearbeitung, records status changes and fires a server-side
 * callback. Most handlers that change a session lock baseservice.getSemaphore(sessionId), re-read
 * the session inside the lock and save it through the session accessor. All exceptions are routed
 * to baseservice.handleExceptions.
 */
package de.is2.sign.extern;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.controller.InSignViewController;
import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.security.LogoutService;
import de.is2.sign.security.SessionLockedException;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.SummaryExtern;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.nonpersist.VorgangStatusChange;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONExternMultiuserResult;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.service.rest.json.JSONStartExternMultiuser;
import de.is2.sign.sms.ISMSLockedService;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;
import de.is2.sign.util.IDateFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Diese Klasse bündelt die Request-Methoden, welche dem externen Benutzer (also nicht dem Berater) zur Verfügung
 * stehen.
 */
@Controller
@RequestMapping(value = "/extern")
public class InSignExternService {

	/**
	 * Injected from gui.help.hideFillOut and handed unchanged to the help view as hideFillOut.
	 */
	@Value("${gui.help.hideFillOut}")
	private boolean hideHelpFillOut;

	/**
	 * When true, finishing external processing also records Abschliessen and marks the session
	 * successfully completed; in multi-user sessions this happens only once every external user is
	 * finished.
	 */
	@Value("${extern.complete.onfinish}")
	private boolean externCompleteOnFinish;

	/**
	 * Used only by sendExternPasswortSMS to deliver a generated password.
	 */
	@Autowired @Qualifier("smsSender")
	private ISMSSender smsSender;

	/**
	 * Consulted by sendPW before a password is generated for a user who receives SMS instead of
	 * mail; a locked or too recently used number aborts the request.
	 */
	@Autowired @Qualifier("smsLockedService")
	private ISMSLockedService smsLockedService;

	/**
	 * Temporary mobile pairings are removed through this store when external processing finishes
	 * or the owner takes the session back.
	 */
	@Autowired
	private PairingStore pairingStore;

	@Autowired @Qualifier("logoutService")
	private LogoutService logoutService;

	@Autowired @Qualifier("dateFormatter")
	private IDateFormatter dateFormatter;

	@Autowired @Qualifier("appIDGenerator")
	private AppIDGenerator appIDGenerator;

	@Autowired @Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	@Autowired @Qualifier("is2MessageSource")
	private IS2MessageSource messageSource;

	/**
	 * Sends the start, password, finished and abort mails to external users.
	 */
	@Autowired @Qualifier("externMailService")
	private ExternMailService externMailService;

	@Autowired @Qualifier("serverSideCallback")
	private ServerSideCallback serverSideCallback;

	/**
	 * Creates new external users and updates their data or passwords; its results are returned to
	 * API callers.
	 */
	@Autowired @Qualifier("externUsersCreator")
	private ExternUsersCreator externUsersCreator;

	/**
	 * Renders the main page when the external user enters a session that is not finished yet.
	 */
	@Autowired @Qualifier("inSignViewController")
	private InSignViewController inSignViewController;

	/**
	 * Hilfe-Seite für den externen User.
	 */
	@DocumentedType(value = "Hilfeseite für den Kunden")
	@RequestMapping(value = "/hilfe", method = RequestMethod.GET)
	@Secured({"ROLE_ANONYMOUS", "ROLE_INSIGN_EXTERNUSER"})
	public String help(ModelMap model) {
	    model.addAttribute("extern", true);
	    model.addAttribute("hideFillOut", hideHelpFillOut);
	    return "hilfe";
	}

	/**
	 * Einstiegspunkt für einen Aufruf durch die externe Person. Ist die Bearbeitung des externen Users bereits
	 * abgeschlossen, wird die Zusammenfassung angezeigt, sonst die Hauptseite.
	 */
	@DocumentedType(value = "Einstiegspunkt für Aufruf durch den Kunden. Lädt die angegebene Session und löst einen Redirect auf die Hauptseite aus.")
	@RequestMapping(value = "/bearbeitung", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "text/html")
	@Secured({ "CONTENT_OWNER" })
	public String externBearbeiten(@RequestParam("token") SessionLoadable session, ModelMap model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// getExternUser throws NoExternUserException when no external user is authenticated or the
		// user is not in this session, so this entry point fails for other callers.
		ExternUser externUser = getExternUser(session.getSession());
		// vorgangfertig is a Boolean; null counts as not finished.
		if (externUser.getVorgangfertig() != null && externUser.getVorgangfertig()) {
			model.addAttribute("externBearbeitungFinished", true);
			// The flag is set before delegating so the summary view rendered by getSummary (view
			// "index") shows the finished state.
			return getSummary(session.getSession(), model, request);
		}

		// The two null arguments leave the view controller's optional parameters unset.
		return inSignViewController.index(session.getSession(), null, null, model, request);
	}

	/**
	 * Sendet ein neu erzeugtes Passwort per Mail oder SMS an den externen User.
	 */
	@DocumentedType(value = "Sendet das Zugangspasswort an die hinterlegte eMail-Adresse oder Handynummer des externen Users.")
	@RequestMapping(value = "/sendPW", method = { RequestMethod.POST, RequestMethod.GET })
	public String sendPW(HttpServletRequest request) throws Exception {
	    // The request that Spring Security saved before authentication; it is used to work out
	    // where to redirect afterwards.
	    SavedRequest originalRequest = (SavedRequest) request.getSession().getAttribute("SPRING_SECURITY_SAVED_REQUEST");
	    RequestService requestService = baseservice.getRequestService();
	    // The redirect target at the end, used whether or not a password was sent.
	    String source = requestService.getSource(request, originalRequest);
	    // Token data placed in the HTTP session at login; without it nothing is sent and the
	    // method only redirects.
	    ExternTokenData tokendata = (ExternTokenData) request.getSession().getAttribute("externtokendata");
	    if (tokendata != null) {
	        // This copy supplies the recipient, the sendEmails flag and the previous password hash
	        // used for rollback; the password change itself is made on the instance fetched under
	        // the lock.
	        ExternUser externUser = baseservice.getSessionAccessor().selectExternUser(tokendata.getUserid());
	        if (externUser == null) {
	            throw new NoExternUserException();
	        }
	        // A session that is no longer in external processing must not hand out new passwords.
	        boolean isExtern = baseservice.getSessionAccessor().isSessionExtern(tokendata.getSessionid());
			if(!isExtern){
				throw new SessionLockedException();
			}


	        // Only SMS users (sendEmails false) are checked: sending is refused when the lock
	        // service reports the last use as not OK or the number as locked, and this happens
	        // before anything is changed.
	        if(!externUser.getSendEmails() && (!smsLockedService.checkLastUsed_OK(externUser.getRecipientsms()) ||
					smsLockedService.checkifLocked(externUser.getRecipientsms()))){
	        	Log.jlog.error("Locked SMS Service for mobile: " + externUser.getRecipientsms());
	        	throw new SmsSendingException("Sending failed, SMS Service locked!");
			}

	        //Passwort generieren und senden
	        ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);
	        // Only the unsalted SHA-256 hash of this password is stored; the plaintext goes solely
	        // into the mail or SMS.
	        String generatedPw = appIDGenerator.generatePw();
	        String encodedPW = encoder.encodePassword(generatedPw, null);

	        // Uses the session from the accessor if it is already loaded, otherwise loads it.
	        Session session = baseservice.getSessionAccessor().getSession(tokendata.getSessionid());
	        if (session == null) {
	            session = baseservice.getSessionAccessor().loadSession(tokendata.getSessionid(), null, null);
	        }
	        // The per-session semaphore serialises this change with the other handlers that lock
	        // it; the session is re-read inside so the new hash lands on the current instance.
	        synchronized (baseservice.getSemaphore(session.getId())) {
	            session = baseservice.getSessionAccessor().getSession(session.getId());
	            // The user is taken from the session itself so that saving the session persists
	            // the new hash.
	            ExternUser loadedExternUser = baseservice.getSessionAccessor().findExternUser(session.getId(), tokendata.getUserid());
	            loadedExternUser.setPassword(encodedPW);
	            baseservice.getSessionAccessor().saveSession(session.getId());
	        }

	        // Delivery channel: mail when sendEmails is set, otherwise SMS to recipientsms.
	        if(externUser.getSendEmails()){
	        	externMailService.sendMailPassword(session, externUser.getRecipient(), generatedPw);
			} else {
	        	if(externUser.getRecipientsms() != null && !externUser.getRecipientsms().isEmpty()) {
					try {
						// An SMS failure is caught here so the stored hash can be reset to the
						// value read before the change and the failure rethrown.
						sendExternPasswortSMS(externUser.getRecipientsms(), generatedPw);
					} catch (SmsSendingException e) {
						// Bisheriges Passwort wiederherstellen, wenn der Versand fehlschlägt.
						Log.jlog.error("Sending failed, not updating ExternUser " + externUser.getRecipient(), e);
						ExternUser loadedExternUser = baseservice.getSessionAccessor().findExternUser(session.getId(), tokendata.getUserid());
						// Restores the hash read at the start of the request and saves the
						// session, so the old password stays valid.
						loadedExternUser.setPassword(externUser.getPassword());
						baseservice.getSessionAccessor().saveSession(session.getId());
						throw new SmsSendingException("Sending failed, not updating ExternUser", e);
					}
				} else {
                    // A user without mail delivery and without a phone number cannot receive the
                    // password.
                    throw new SmsSendingException("No phone number provided!");
                }
			}



	        //Neuen Wert in HTTP-Session eintragen und weiterleiten
	        request.getSession().setAttribute("externtokendata",
					new ExternTokenData(tokendata.getSessionid(), tokendata.getUserid(),
				tokendata.getRecipient(), encodedPW,new Boolean(tokendata.getSingleSignOnEnabled()), false));

	    }
	    // Before this redirect, a successful send replaced the HTTP session's token data with a
	    // copy carrying the new hash and false as last flag, keeping it consistent with the stored
	    // password.
	    return "redirect:" + source;
	}

	/**
	 * Builds the SMS text from message key externpasswort.sms.text with the password as its only
	 * argument; an SmsSendingException from the sender reaches sendPW, which rolls the password
	 * back.
	 */
	public void sendExternPasswortSMS(String mobile, String passwort) throws SmsSendingException {
		String smstext = messageSource.getMessage("externpasswort.sms.text", new Object[] { passwort});
		smsSender.sendSMS(smstext, mobile);

	}

	/**
	 * Zeigt die Summary des Externen Bearbeiters an
	 */
	@DocumentedType(value = "Zeigt die Zusammenfassungs-Seite der externen Bearbeitung an.")
	@RequestMapping(value = "/summary", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT })
	@Secured("CONTENT_OWNER")
	public String getSummary(@NotEmpty @RequestParam("sessionid") Session session, ModelMap model,
			HttpServletRequest request) throws Exception {

		// prepareExternSummary fills the model, including showExternSummary, which the shared
		// "index" view uses for the summary.
		prepareExternSummary(session, model, request);
		return "index";
	}

	/**
	 * Methode zum Zurückgeben der Session in der externen Bearbeitung
	 */
	@DocumentedType(value = "Gibt eine Session aus der externen Bearbeitung zurück")
	@RequestMapping(value = "/bearbeitung/fertig", method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT})
	@Secured("CONTENT_OWNER")
	public String zurueckgeben(@NotEmpty @RequestParam("sessionid") Session session,
			@RequestParam("withDocuments") boolean withDocuments,
			@RequestParam("clientInfo") String clientInfoString,
			ModelMap model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// A null string yields an empty JSONClientInfo; otherwise the JSON is parsed leniently and
		// malformed JSON throws.
		JSONClientInfo clientInfo = getClientInfo(clientInfoString);
		// Performs the return: unpairing, mails, extern flag, status changes and server-side
		// callback.
		finishExternBearbeitung(session, withDocuments, request, clientInfo);

		model.addAttribute("externBearbeitungFinished", true);
		
		// eMailBerater becomes true only for a non-null, non-empty address from the initial
		// session configuration.
		String eMail = session.getInitalSessionConfiguration().getUserEmail();
		boolean eMailBer = false;
		if(eMail != null && !eMail.equals("")){eMailBer = true;}
		
		model.addAttribute("eMailBerater", eMailBer);
		
		// The single-user branch of finishExternBearbeitung does not save, so this save persists
		// its changes; the multi-user branch has already saved once.
		baseservice.getSessionAccessor().saveSession(session.getId());
		
		// Renders the same summary page as /summary with the finished flags added above.
		return getSummary(session, model, request);
	}

	private void finishExternBearbeitung(Session session, boolean withDocuments, HttpServletRequest request,
			JSONClientInfo clientInfo) throws Exception, SessionNotFoundException, NoExternUserException,
			JsonProcessingException {
		// Resolved once up front; both branches send their callback to this URL.
		String serverSideCallBackURL = baseservice.getServerSideCallbackUrl(session, request);
		
		// Single-user session: the whole session is returned at once, all temporary mobiles of the
		// session are unpaired and the extern flag is cleared unconditionally.
		if(false == session.isMultipleUsers()){
			Log.jlog.debug("Mobile de-pairing ExternUser.");
			pairingStore.unpairTemporaryMobiles(session.getId());
			Log.jlog.debug("ExternUser sendMailBearbeitungFertig...");
			externMailService.sendMailBearbeitungFertig(session, withDocuments);
			
			setExtern(session, false);
			Log.jlog.debug("Set Session Extern: "+session.isExtern());
			
			// Zurueckgeben is recorded after the extern flag is cleared, so the status change sees
			// the session as no longer extern.
			baseservice.getAccountingAdapter().addStatusChange(session, VorgangStatusChange.Zurueckgeben, request, clientInfo);
			Log.jlog.debug("Session set Status"+VorgangStatusChange.Zurueckgeben);	
			
			if(externCompleteOnFinish){
				baseservice.getAccountingAdapter().addStatusChange(session, VorgangStatusChange.Abschliessen, request, clientInfo);
				session.setSucessfullyCompleted(true);
				Log.jlog.debug("Session set Status"+VorgangStatusChange.Abschliessen);	
			}				
			
			Log.jlog.debug("Call serverSideCallback: "+serverSideCallBackURL + " Status: "+ServerSideCallBackEventIDs.EXTERNBEARBEITUNGFERTIG);
			
			// Notifies the callback URL with EXTERNBEARBEITUNGFERTIG and no payload.
			serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.EXTERNBEARBEITUNGFERTIG);
		}else{
			// Multi-user session: only an authenticated external user can finish, because the
			// finish is recorded per user.
			if(baseservice.getSecurityInfo().getExternUSER() == null){
				Log.jlog.debug("NO ExternUser authenticated!");
				throw new NoExternUserException();
			}
				
			AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
			String userid = externUSER.getExternTokenData().getUserid();

			
			// getExternUser throws when the user is not part of the session, so extUser is the
			// caller's own entry.
			ExternUser extUser = getExternUser(session);
			if (extUser == null) {
				throw new NoExternUserException();
			}
			
			// Unpairs only this user's temporary mobiles; the returned boolean only selects the
			// log message.
			if(pairingStore.unpairTemporaryMobilesforUser(userid, session.getId())){
				Log.jlog.debug("Mobile unpaired for ExternUser: "+userid);
			}else{
				Log.jlog.debug("NOTHING unpaired for ExternUser: "+userid);
			}
			
			//externer User erhält Mail mit Bestätigung der Bearbeitung
			if(extUser.getSendEmails() != null && extUser.getSendEmails()){
				Log.jlog.debug("ExternUser sendMailBearbeitungFertig...");
				externMailService.sendMailBearbeitungFertig(session, withDocuments);
			}
			
			//Vorgang für diesen externen User als fertig markieren
			extUser.setVorgangfertig(true);	
			//Extern Status entfernen wenn alle Kunden fertig sind
			int counter = 0;
			// Counts finished users, including the current one marked just above; with three users
			// and three finished the extern flag is cleared, with three users and two finished the
			// session stays extern.
			Set<ExternUser> externUserList = session.getExternUserList();
			for(ExternUser user : externUserList){
				if(user.getVorgangfertig() != null && user.getVorgangfertig()){
					counter++;
				}
			}
			if(counter == externUserList.size()){
				setExtern(session, false);
			}
			
			Log.jlog.debug("Set Session Extern: "+session.isExtern());
			
			
			// A MultipleUsers status change is recorded for each user who finishes, not only for
			// the last one.
			baseservice.getAccountingAdapter().addStatusChange(session, VorgangStatusChange.MultipleUsers, request, clientInfo);
			Log.jlog.debug("Session set Status"+VorgangStatusChange.Zurueckgeben);
			
			// Completion is recorded only when the configuration asks for it and every external
			// user is finished.
			if(externCompleteOnFinish && counter == externUserList.size()){
				baseservice.getAccountingAdapter().addStatusChange(session, VorgangStatusChange.Abschliessen, request, clientInfo);
				session.setSucessfullyCompleted(true);
				Log.jlog.debug("Session set Status"+VorgangStatusChange.Abschliessen);	
			}		
					
	        // Payload for the callback: the finishing user's recipient and token with error 0.
	        JSONExternUserResult result = new JSONExternUserResult();
	        result.setExternUser(extUser.getRecipient());
	        result.setToken(extUser.getToken());
	        result.setError(0);
	        result.setMessage("Called /extern/bearbeitung/fertig ");
	        result.setUsermessage("OK");
			ObjectMapper mapper = getObjectMapper();
			String strData = mapper.writeValueAsString(result);
			Log.jlog.debug("Call serverSideCallback: "+serverSideCallBackURL + " Status: "+ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);
			// VORGANGABGESCHLOSSEN is sent for each finishing user, even when others are still
			// working.
			serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN, strData);
			// Saved here because this branch changed per-user state; zurueckgeben saves again
			// afterwards.
			baseservice.getSessionAccessor().saveSession(session.getId());
	    }
	}

	private JSONClientInfo getClientInfo(String clientInfoString) throws IOException, JsonParseException,
			JsonMappingException {
		ObjectMapper mapper = getObjectMapper();
		JSONClientInfo clientInfo;
		if(clientInfoString == null){
			clientInfo = new JSONClientInfo();
		}else{ 
			clientInfo = mapper.readValue(clientInfoString, JSONClientInfo.class);
		}
		return clientInfo;
	}

	/**
	 * A new mapper per call that ignores unknown properties, so extra fields in the client JSON do
	 * not fail parsing.
	 */
	private ObjectMapper getObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	private void prepareExternSummary(Session session, ModelMap model, HttpServletRequest request) throws NoExternUserException {
		// The summary object belongs to the session and is updated in place with the current time,
		// the caller's remote address and the IDs of all session documents; each call adds the IDs
		// again.
		SummaryExtern summaryExtern = session.getSummaryExtern();
		summaryExtern.setExternTimestamp(new Date());
		summaryExtern.setExternUserIp(request.getRemoteAddr());
		for (Document document : session.getDocumentList()) {
			summaryExtern.getExternDocids().add(document.getId());
		}

		//Dokumenten-Namen
		for (Document doc : baseservice.getSessionAccessor().getDocumentsExtern(session)) {
			// Display names of the extern documents get their storage type's file extension if it
			// is missing.
			doc.setDisplayname(createDisplayname(doc, doc.getDocumentStorage().getDocumentType().getFile_extension()));
		}

		model.addAttribute("session", session);
		model.addAttribute("showExternSummary", true);
		
		//Bestätigungstoken
		ExternUser externUser = getExternUser(session);
		// Shows the current external user's token as confirmation token; getExternUser throws if
		// the caller is not one of the session's external users.
		model.addAttribute("externtoken", externUser.getToken());

		//Zusatz-Attribute

		//Datum formatiert
        model.addAttribute("extdate", dateFormatter.format(session.getInitalCreation()));

		//Absender
		model.addAttribute("extsender", externUser.getSender());

		//Betreff
		model.addAttribute("extsubject", externUser.getSubject());

		//Nachricht / freier text
		model.addAttribute("exttext", externUser.getText());

			//Durch Kommata Seperierte Dokumentenliste
			List<Document> docs = baseservice.getSessionAccessor().getDocumentsExtern(session);
			// Display names collected from a fresh getDocumentsExtern call, after the extension
			// step above.
			ArrayList<String> docnames = new ArrayList<>();
			for(Document doc : docs){
				docnames.add(doc.getDisplayname());
			}

		// Joined with ",&nbsp;" so the HTML shows a comma and non-breaking space; for "a.pdf" and
		// "b.pdf" the result is "a.pdf,&nbsp;b.pdf".
		model.addAttribute("commaSepratedDocList", StringUtils.join(docnames.toArray(), ",&nbsp;"));
		model.addAttribute("dokumente",  baseservice.getSessionAccessor().getDocumentsExtern(session));

		model.addAttribute("summary", summaryExtern);
	}

	/**
	 * Looks up the authenticated external user's entry in the session by comparing the user id
	 * from the token data with each user's id; it throws NoExternUserException instead of
	 * returning null when nobody is authenticated or nothing matches.
	 */
	private ExternUser getExternUser(Session session) throws NoExternUserException {
		AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
		if(externUSER == null){
			throw new NoExternUserException();
		}
		String userid = externUSER.getExternTokenData().getUserid();

		Set<ExternUser> externUserList = session.getExternUserList();
		for(ExternUser user : externUserList){
			if(userid.equals(user.getUserid())){
				return user;
			}
		}
		throw new NoExternUserException();
	}

	/** Hängt die Dateiendung an den Anzeigenamen des Dokuments an, falls sie noch fehlt */
	protected String createDisplayname(Document document, String fileExt) {
		// A null display name makes endsWith throw.
		String displayname = document.getDisplayname();
		String fileExtWithDot = "." + fileExt;
		// Case-sensitive check: "Vertrag" with "pdf" gives "Vertrag.pdf", "Vertrag.pdf" stays
		// unchanged and "Vertrag.PDF" becomes "Vertrag.PDF.pdf".
		return displayname.endsWith(fileExtWithDot) ? displayname : displayname + fileExtWithDot;
	}

	/**
	 * Single-user start: validates the input, wraps it as the only entry of a multi-user request
	 * with sendEmails forced to true, removes all previous external users and delegates to
	 * /beginmulti.
	 */
	@DocumentedType(value = "Setze eine Session auf den Status in 'extern' Bearbeitung und erzeuge hierfür einen neuen User.", publicapi=true)
	@RequestMapping(value = "/begin", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = {
			"application/json", "application/xml" }, produces = {
					"application/json", "application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONExternUserResult setExternal(@RequestParam("sessionid") SessionLoadable session,
			@RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
			@NotNull @RequestBody JSONStartExtern input, HttpServletRequest request) throws Exception {
		
		// Validation errors are returned as they are, before anything is changed.
		JSONExternUserResult ret = baseservice.validate(input, JSONExternUserResult.class);
		if (ret.getError() != 0) {
			return ret;
		}
		
		JSONStartExternMultiuser externMultiuser = new JSONStartExternMultiuser();
		ArrayList<JSONStartExtern> list = new ArrayList<JSONStartExtern>();
		((JSONStartExtern)input).setSendEmails(true);
		list.add(input);
		externMultiuser.setExternUsers(list);
		
		//alle alten externen Kunden entfernen
		Session sessionloaded = session.getSession();
		// Clearing the list means tokens of earlier external users are no longer found; this block
		// locks the session object, not the semaphore used by the other handlers.
		synchronized(sessionloaded){
			sessionloaded.getExternUserList().clear();
			baseservice.getSessionAccessor().saveSession(sessionloaded.getId());
		}	
			
		
		// Delegates to the multi-user overload, which locks the session semaphore itself.
		JSONExternMultiuserResult externalResult = setExternal(session, authorizingSession, externMultiuser, request);
			
		
		// Returns the result of the single user created.
		return externalResult.getExternUsers().get(0);
	}
	
	/**
	 * Multi-user start: creates one external user per input entry, adding to users the session
	 * already has, then marks the session extern, records a status change and saves.
	 */
	@DocumentedType(value = "Setze eine Session auf den Status in 'extern' Bearbeitung und erzeuge hierfür \"n\" neue User.", publicapi=true)
	@RequestMapping(value = "/beginmulti", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = {
			"application/json", "application/xml" }, produces = {
					"application/json", "application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONExternMultiuserResult setExternal(@RequestParam("sessionid") SessionLoadable sessionloadable,
			@RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
			@NotNull @RequestBody JSONStartExternMultiuser input, HttpServletRequest request) throws Exception {
		
		JSONExternMultiuserResult ret = baseservice.validate(input, JSONExternMultiuserResult.class);
		if (ret.getError() != 0) {
			return ret;
		}
	
		Session session = sessionloadable.getSession();
		// The semaphore serialises this with other handlers; the session is fetched again inside
		// so users are added to the current instance.
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionloadable.getSession();

			List<JSONStartExtern> userListInput = input.getExternUsers();
			ArrayList<JSONExternUserResult> userListResult = new ArrayList<JSONExternUserResult>(); 
		
			Log.jlog.debug("Anzahl User: "+userListInput.size());
			Log.jlog.debug("MultipleUsers: "+session.isMultipleUsers());
			
			for(JSONStartExtern inputUser : userListInput){
				
				Log.jlog.debug("User Mail: "+inputUser.getRecipient()+" Tele: "+inputUser.getRecipientsms()+" Roles: "+Arrays.toString(inputUser.getRoles()));
				
				// Users are created in input order; the first failure returns its message with
				// error 1 and skips the remaining entries.
				JSONExternUserResult userResult = externUsersCreator.createExternUser(session, inputUser);
				if(userResult.getError() != 0){
					//Bei Fehler aktuelle Änderungen (Session, External-User) nicht persistieren bzw. noch nicht an Session übergeben.
					ret.setError(1);
					ret.setMessage(userResult.getMessage());
					return ret;
				}
				
				userListResult.add(userResult);
				
				// Start mails go only to users whose input asks for them; the /begin variant
				// always sets this.
				if(inputUser.isSendEmails()){
					externMailService.sendMailStart(session, inputUser, userResult);			
				}	
			}
				
		
			// Set after all users were created, so a failed creation leaves these flags untouched.
			setExtern(session, true);		
			session.setSessionAusgehaendigtOriginal(true);
			
			//Status-Change erstellen
			if(session.getExternUserList().size() > 1){
				// The size counts all users in the session, not just new ones: adding one user to
				// a session that already has one gives two and switches it to multi-user mode.
				setMultipleUsers(session, true);
				baseservice.getAccountingAdapter().addStatusChange(session,
						VorgangStatusChange.MultipleUsers, request, null);
				
				// The user message reports both the number created now and the session total.
				ret.setUsermessage(baseservice.getIs2MessageSource().getMessage("extern.start.success.message.multi")+ " Anzahl Kunden erzeugt: "+userListResult.size()+" AnzahlKunden Gesamt: "+session.getExternUserList().size());
			}
			else {
				// With a single user only the Extern status is recorded; the multipleUsers flag is
				// not changed on this path.
				baseservice.getAccountingAdapter().addStatusChange(session,
						VorgangStatusChange.Extern, request, null);
				ret.setUsermessage(baseservice.getIs2MessageSource().getMessage("extern.start.success.message")+ " Anzahl Kunden erzeugt: "+userListResult.size()+" AnzahlKunden Gesamt: "+session.getExternUserList().size());
			}
			
			baseservice.getSessionAccessor().saveSession(session.getId());
			Log.jlog.debug("Anzahl User: "+userListInput.size());
			Log.jlog.debug("MultipleUsers: "+session.isMultipleUsers());
			ret.setExternUsers(userListResult);
			ret.setError(0);
			ret.setMessage("ok");
			
			return ret;
		}
		
	}

	
	/**
	 * Finds an external user by token, or by recipient plus password; if that user's token is
	 * marked used, a new password is issued through ExternUsersCreator and the session saved,
	 * otherwise the input is echoed back unchanged.
	 */
	@DocumentedType(value = "Token ggf. wieder reaktivieren und wenn es reaktiviert wurde ein neues Passwort für den externen User vergeben.", publicapi=true)
	@RequestMapping(value = "/updatetoken", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = {
			"application/json", "application/xml" }, produces = {
					"application/json", "application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONExternUserResult updateToken(@RequestParam("sessionid") SessionLoadable sessionload,
			@NotNull @RequestBody JSONExternUserResult input, HttpServletRequest request ) throws Exception {
		
		JSONExternUserResult ret = baseservice.validate(input, JSONExternUserResult.class);
		if (ret.getError() != 0) {
			return ret;
		}
		
		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();

		// Same lock-and-reload pattern as the other handlers that modify the session.
		synchronized(baseservice.getSemaphore(session.getId())){
			session = sessionload.getSession();

		if(session != null && session.getExternUserList() != null){	
			Set<ExternUser> externUserList = session.getExternUserList();
			for(ExternUser ext : externUserList){
				// Same unsalted SHA-256 encoding as in sendPW, so the hash can be compared with
				// the stored one.
				ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);
				String encodePassword = encoder.encodePassword(input.getPassword(), null);
				// A user matches by equal token, or when recipient and password hash both match
				// the input.
				if(ext.getToken().equals(input.getToken()) ||
						( input.getExternUser() != null && input.getPassword() != null &&
							input.getExternUser().equals(ext.getRecipient()) && encodePassword.equals(ext.getPassword()))){

					// Only a used token triggers a new password; an unused one returns the input
					// without saving.
					if(ext.getTokenused()){
						JSONExternUserResult updatePassword = externUsersCreator.updatePassword(input, ext);
						session.touch();
						baseservice.getSessionAccessor().saveSession(session.getId());
						return updatePassword;
					}
					return input;
				}
			}
		}
		}
		// Reached when the session or its user list is null, or no user matched.
		ret.setMessage("Keinen User gefunden");
		ret.setError(1);
		
		return ret;
	}
	/**
	 * Update des ExternUser
	 */
	@DocumentedType(value = "Ersetzt die Informationen eines bestehenden extern-Users.", publicapi=true)
	@RequestMapping(value = "/updateUser", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = {
			"application/json", "application/xml" }, produces = {
					"application/json", "application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONExternUserResult updateExternUser(@RequestParam("sessionid") SessionLoadable sessionload,
			@RequestParam("token") String token,
			@NotNull @RequestBody JSONStartExtern input, HttpServletRequest request) throws Exception {
		
		JSONExternUserResult ret = baseservice.validate(input, JSONExternUserResult.class);
		if (ret.getError() != 0) {
			return ret;
		}

		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();
		// A missing session is reported by exception, not in the result object.
		if (session == null) {
			throw new SessionNotFoundException();
		}


		synchronized(baseservice.getSemaphore(session.getId())){
			session = sessionload.getSession();
			
   		//ExternUser anhand des Tokens suchen
   		ExternUser externUserToUpdate = findMatchingExternUser(session, token);
   		
		// An unknown token is reported in the result with error 1.
		if (externUserToUpdate == null) {
			ret.setMessage("Keinen User gefunden");
			ret.setError(1);
			return ret;
		}
		// The result of the update replaces the validation result returned to the caller.
		ret = externUsersCreator.updateExternUser(input, externUserToUpdate);
		
		session.touch();
		baseservice.getSessionAccessor().saveSession(session.getId());
		}
		return ret;
	}
	
	/**
	 * Reports for the external user with the given token whether that user has finished.
	 */
	@DocumentedType(value = "Holt den Status der Session für einen Extern-Nutzer.", publicapi=true)
	@RequestMapping(value = "/status", method = RequestMethod.GET, produces = {
			"application/json", "application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONSessionStatusResult getStatus(@RequestParam("sessionid") SessionLoadable sessionload,
			@RequestParam("token") String token, HttpServletRequest request) throws Exception {

		baseservice.trySettingBaseUrl(request);
		Session session = sessionload.getSession();
				
		if (session == null) {
			throw new SessionNotFoundException();
		}
		JSONSessionStatusResult ret = new JSONSessionStatusResult();
		ret.setError(0);
		
		synchronized(baseservice.getSemaphore(session.getId())){
			session = sessionload.getSession();

			ExternUser externUser = findMatchingExternUser(session, token);
			if (externUser == null) {
				ret.setMessage("Keinen User gefunden");
				ret.setError(1);
				return ret;
			}
	
			// isTrue maps a null vorgangfertig to false.
			ret.setSucessfullyCompleted(BooleanUtils.isTrue(externUser.getVorgangfertig()));
		}
			return ret;
	}

	/**
	 * StringUtils.equals is null-safe, so a null token matches a user whose token is also null;
	 * returns the first match in set iteration order, or null.
	 */
	private ExternUser findMatchingExternUser(Session session, String externToken) {
		if(session != null && session.getExternUserList() != null){	
			Set<ExternUser> externUserList = session.getExternUserList();
			for(ExternUser externUser : externUserList){
				if(StringUtils.equals(externUser.getToken(), externToken)){
					return externUser;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Holt eine Session aus der externen Bearbeitung zurück
	 */
	@DocumentedType(value = "Holt eine Session aus der externen Bearbeitung zurück")
	@RequestMapping(value = "/abort", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = {
			"application/json", "application/xml" }, produces = {
					"application/json", "application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public JSONBasicResult zurueckholen(@NotEmpty @RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@NotEmpty @RequestParam("oldsessionid") SessionLoadable sessionLoadable,
			@RequestBody JSONClientInfo clientInfo,
			HttpServletRequest request) throws Exception {
		// The session comes from oldsessionid.
		Session session = sessionLoadable.getSession();

		//Mail an externe user senden
		if(session.getExternUserList() != null && !session.getExternUserList().isEmpty()){
			for(ExternUser externUser : session.getExternUserList()){
				if(externUser.getSendEmails() != null && externUser.getSendEmails()){
					externMailService.sendMailAbort(session, externUser);	
					externUser.setSpringSessionID("");
				}
			}
		}
		else{
			externMailService.sendMailAbort(session);
		}
		
		//Session auf NOT externe setzen
		setExtern(session, false);
		// Both flags are cleared before the Zurueckholen status change is recorded.
		setMultipleUsers(session, false);

		
		baseservice.getAccountingAdapter().addStatusChange(session,
				VorgangStatusChange.Zurueckholen, request, clientInfo);

		// All temporary mobile pairings of the session are removed before saving.
		pairingStore.unpairTemporaryMobiles(sessionLoadable.getSessionid());
		baseservice.getSessionAccessor().saveSession(sessionLoadable.getSessionid());

		JSONBasicResult ret = new JSONBasicResult();
		// An error is reported by exception through handleExceptions rather than in the result.
		ret.setError(0);
		ret.setMessage("ok");
		return ret;
	}
	
	/**
	 * Both flag helpers call touch() before changing the flag; callers still have to save the
	 * session.
	 */
	protected void setExtern( Session session, boolean extern ) throws SessionNotFoundException {
		session.touch();
		session.setExtern(extern);
	}
	
	protected void setMultipleUsers( Session session, boolean multipleUsers ) throws SessionNotFoundException {
		session.touch();
		session.setMultipleUsers(multipleUsers);
	}

	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
		// Every exception from this controller's handlers is passed to
		// baseservice.handleExceptions, which produces the response.
		baseservice.handleExceptions(request, response, exp);
	}

}
