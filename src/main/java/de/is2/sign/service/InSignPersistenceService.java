/*
 * Exposes endpoints under /persistence that save, load, delete, purge and restore signing
 * sessions, each limited by Spring Security to callers holding CONTENT_OWNER. Sessions arrive as
 * request parameters typed as session objects, and the work goes to the session accessor reached
 * through the base service. The delete and purge paths also drop the session's server-side
 * callbacks and its in-memory store entry. Loading checks existence and lock state and, when a
 * JSON body is sent, verifies role-based signature fields and applies further signing and delivery
 * configuration. Exceptions go to the base service's handler.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONLoadSession;
import de.is2.sign.service.rest.json.JSONSessionResult;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.servlet.view.RedirectView;

/**
 * Holds no per-request state; its three injected collaborators are shared by all endpoints.
 */
@Controller
@RequestMapping(value = "/persistence")
public class InSignPersistenceService {

	// Attributes //
	// ========== //

	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	/**
	 * Used by the delete and purge endpoints to drop the callbacks registered for a session id.
	 */
	@Autowired
	@Qualifier("serverSideCallback")
	private ServerSideCallback serverSideCallback;

	/**
	 * Consulted while loading with a body, to check that each role-based signature field can be
	 * signed in single-user mode.
	 */
	@Autowired
	private BiPROAutoConfigure biproautoconfig;

	// Webservices //
	// =========== //

	/**
	 * Save the whole session.
	 * 
	 * @param session
	 *            the session to save
	 */
	@DocumentedType("Session speichern")
	@ResponseBody
	@RequestMapping(value = "/save", method = org.springframework.web.bind.annotation.RequestMethod.PUT, produces = { "application/json",
			"application/xml" })
	@Secured("CONTENT_OWNER")  
	public JSONBasicResult saveSession(@RequestParam("sessionid") Session session) throws Exception {
		// The result is set to OK before saving. If saveSession throws, the exception handler
		// answers instead and this result is never returned.
		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		getBaseservice().getSessionAccessor().saveSession(session.getId());
		return ret;
	}

	/**
	 * Load the session and redirect to it, if loading succeeded.
	 * 
	 * @param authorizingSession
	 *            session with the tan to load
	 * @param session
	 *            the session to load
	 */
	@DocumentedType("Session via TAN oder SessionID laden und auf erste Seite redirecten")
	@ResponseBody
	@RequestMapping(value = "/load", method = { RequestMethod.POST, RequestMethod.GET }, produces = { "text/html" })
	@Secured("CONTENT_OWNER")  
	public RedirectView loadSessionAndRedirect(
			@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtoload", required = false) SessionLoadable session) throws Exception {
		
		// Passing null as the body means only the existence and lock checks of loadSession apply,
		// and no signature or delivery configuration is done on this path.
		JSONSessionResult sessionResult = loadSession(authorizingSession, session,  null);
		if (sessionResult.getError() != 0 ) {
			// Both redirects are context-relative, so they resolve under the application's context
			// path. Any non-zero error leads to the error page.
			return new RedirectView("/599.jsp", true);
		}
		
		// The id comes from the result of loadSession, which sets it only after the existence and
		// lock checks have passed.
		return new RedirectView("/index?sessionid=" + sessionResult.getSessionid(), true);
	}

	/**
	 * Load the session and return its session id.
	 * 
	 * @param sessionLoadable
	 *            the session to load
	 * @param input
	 *            Option JSONLoadSession instance if available
	 */
	@DocumentedType(value = "Session SessionID laden und id zurückgeben", publicapi = true)
	@ResponseBody
	@RequestMapping(value = "/loadsession", method = { RequestMethod.POST, RequestMethod.GET }, produces = { "application/json"  })
	@Secured("CONTENT_OWNER")
	public JSONSessionResult loadSession(
			@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtoload", required = false) SessionLoadable sessionLoadable,
			@RequestBody(required = false) JSONLoadSession input) throws Exception {

		// The body is serialized with a new ObjectMapper only when debug logging is on; with no
		// body, the log shows null.
		if (Log.jlog.isDebugEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			Log.jlog.debug("/persistence/loadsession called: " + mapper.writeValueAsString(input));
		}
		
		JSONSessionResult ret;
		// With a body, validate creates the result and a non-zero error returns at once. Without
		// one, a plain OK result is built so the checks below can still set errors on it.
		if (input != null) {
			ret = (JSONSessionResult) getBaseservice().validate(input, JSONSessionResult.class);
			if (ret.getError() != 0) {
				return ret;
			}
		} else {
			ret = new JSONSessionResult();
			ret.setError(0);
			ret.setMessage("OK");
		}

		Session session = sessionLoadable.getSession();
		
		// A missing session and a locked session both give error 1. For a locked session, the
		// message is its lock reason.
		if (session==null) {
			ret.setError(1);
			ret.setMessage("Session does not exist!");
			return ret;
		}
		
		if (session.isLocked()) {
			ret.setError(1);
			ret.setMessage(session.lockedReasen());
			return ret;
		}
		
		// From here on, the result carries the session id, which the redirect endpoint puts into
		// its URL.
		ret.setSessionid(session.getId());
		
		// The stored Spring session id is set to null on each load that passes the checks above.
		session.setSpringSessionID(null);
		
		// Further configuration runs only when a JSON body was sent and the mutable session
		// configuration exists. If the configuration is missing, an error is logged but the result
		// still reports OK.
		if( null != input ) {
			if( null != session.getSessionConfigMutable() ) {

				// In role-based mode, every signature config of every document must be signable in
				// single-user mode. The first one that is not aborts the load with
				// SignatureReadException, carrying the field id, its role and a message key,
				// before any configuration below is applied.
				if(session.getSessionConfigMutable().isSignatureRoleBased())
				{
					Iterator<Document> docIterator = session.getDocumentList().iterator();
					while(docIterator.hasNext()) {
						Document document = docIterator.next();
						for (SignatureConfig cfg : document.getSignatureConfigMap()) {
							if (! biproautoconfig.canRoleBasedSignatureBeSignedInSingleUserMode(cfg, session, input, input, null)) {
								throw new SignatureReadException("No sign possibility for field " + cfg.getId() + " with techrole " + cfg.getRole(), "upload.error.sigconfigfailed.nosignpossibility");
							}
						}
					 }

				}	
				
				// Applied only after the role check above has passed, using the same request body
				// for all three helpers.
				InSignConfigurationHelper.configureSignaturePossibilities(input, session);

				// Weiterführende Email-Einladungen konfigurieren
				InSignConfigurationHelper.configureDocumentDeliveryInformation(input, session);
				InSignConfigurationHelper.configureSingleUserRoleBasedSignatureRoles(input, session);				
			} else {
				Log.jlog.error("Error loading session " + session.getId() + ". Mutable part of sessionconfiguration is broken!");
			}
		}
		return ret;
	}

	/**
	 * Mark the old session as deleted.
	 * Pass the session or a session id with a TAN to load
	 * 
	 * @param authorizingSession
	 *            session with the tan to delete (all docs are removed and
	 *            discarded)
	 * @param sessionLoadable
	 *            the session to delete
	 */
	@DocumentedType(value = "Session via TAN oder SessionID als gelöscht markieren. Zudem wird die Session falls sie geöffnet ist aus dem Speicher entfernt.", publicapi = true)
	@RequestMapping(value = "/delete", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")  
	public JSONBasicResult deleteSession(
			@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtodelete", required = false) SessionLoadable sessionLoadable) throws Exception {
		Session session = sessionLoadable.getSession();
		
		// For an unknown session, nothing changes and the call still returns OK. For a known one,
		// the flag is set on the object, the callbacks and store entry are dropped, and the
		// accessor marks the stored session as deleted for its user.
		if (session!=null) { 
			session.setMarkedAsDeleted(true);
			String id = session.getId();
			serverSideCallback.removeCallbacks(id);
			getBaseservice().getSessionAccessor().removeFromSessionStore(id);
			getBaseservice().getSessionAccessor().markAsDeleteSession(id,null,session.getUser());
		}

		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	/**
	 * Drop the old session.
	 * 
	 * @param authorizingSession
	 *            session with the tan to delete (all docs are removed and
	 *            discarded)
	 * @param sessionLoadable
	 *            the session to delete (all docs are removed and discarded)
	 */
	@DocumentedType(value = "Session via TAN oder SessionID löschen. Zudem wird die Session falls sie geöffnet ist aus dem Speicher entfernt.", publicapi = true)
	@RequestMapping(value = "/purge", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")  
	public JSONBasicResult purgeSession(
			@RequestParam(value = "sessionid", required = false) SessionAuthorizing authorizingSession,
			@RequestParam(value = "sessionidtodelete", required = false) SessionLoadable sessionLoadable) throws Exception {
		Session session = sessionLoadable.getSession();
		
		// Follows the same steps as deleteSession, except that the accessor deletes the stored
		// session outright instead of marking it, and no deleted flag is set on the object. An
		// unknown session still yields OK.
		if (session!=null) { 
			String id = session.getId();
			serverSideCallback.removeCallbacks(id);
			getBaseservice().getSessionAccessor().removeFromSessionStore(id);
			getBaseservice().getSessionAccessor().deleteSession(id,session.getUser());
		}

		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	/**
	 * Drop the old sessions which are marked as deleted.
	 * 
	 * @param session
	 *            session whose user's marked sessions are deleted
	 */
	@DocumentedType("Als gelöscht markierte Sessions endgültig löschen. Gilt für einen speziellen User.")
	@RequestMapping(value = "/deletemarked", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")  
	public JSONBasicResult deleteMarkedSessions(@RequestParam("sessionid") Session session) throws Exception {
		
		// The accessor receives only the user, so this acts on that user's marked sessions rather
		// than on the given session alone.
		getBaseservice().getSessionAccessor().deleteMarkedSessions(session.getUser());

		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	/**
	 * Marks all sessions of the user of the given session as deleted.
	 * 
	 * @param session
	 *            session whose user's sessions are marked as deleted
	 */
	@DocumentedType("Alle Sessions als gelöscht markieren. Gilt für einen speziellen User.")
	@RequestMapping(value = "/deleteall", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")  
	public JSONBasicResult deleteAllSessions(
			@RequestParam("sessionid") Session session) throws Exception {
		
		// Only the session's user is passed, so the marking covers that user's sessions, not just
		// the one named by the parameter.
		getBaseservice().getSessionAccessor().markAllAsDeleteSession(session.getUser());

		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}


	/**
	 * Resets mark as deleted on the sessions of the user of the given session.
	 * 
	 * @param session
	 *            session whose user's deleted sessions are recovered
	 */
	@DocumentedType("Als gelöscht markierte Sessions wiederherstellen. Gilt für einen speziellen User.")
	@RequestMapping(value = "/recoverdeleted", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = { "application/json",
			"application/xml" })
	@ResponseBody
	@Secured("CONTENT_OWNER")  
	public JSONBasicResult recoverdeleteSessions(
			@RequestParam("sessionid") Session session) throws Exception {
		
		// The accessor receives only the user, so the deleted marks are reset per user. Like the
		// other user-wide endpoints, this always reports OK if no exception is thrown.
		getBaseservice().getSessionAccessor().undeletedSessions(session.getUser());

		JSONBasicResult ret = new JSONBasicResult();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}



	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
			throws Exception {
		// Every exception from the endpoints above, including SignatureReadException from loading,
		// is answered by the base service here.
		getBaseservice().handleExceptions(request, response, exp);
	}


	// Access to Utility //
	// ================= //

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return this.baseservice;
	}

	public void setServerSideCallback(ServerSideCallback serverSideCallback) {
		this.serverSideCallback = serverSideCallback;
	}

	public ServerSideCallback getServerSideCallback() {
		return serverSideCallback;
	}

	public void setBiproautoconfig(BiPROAutoConfigure biproautoconfig) {
		this.biproautoconfig = biproautoconfig;
	}

	public BiPROAutoConfigure getBiproautoconfig() {
		return biproautoconfig;
	}

}
