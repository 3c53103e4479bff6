/*
 * Coordinates sessions between three places: the in-memory SessionStore of this node, the database
 * reached through ISessionDAO, and, when balancing is active, the node registry in SessionNodeDAO.
 * Reads look in memory first and fall back to the database. A whole session is written only
 * through saveSession. Deletion marks and deletions go to the database and are mirrored on the
 * copies in memory. Work on one session id is serialised on the object from
 * SessionSemaphore.get(id); loadSession, saveSession and resetSession hold it, so two requests
 * cannot place different instances of one session in the store.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.factory.DocumentFactory;
import de.is2.sign.util.BalancingCookieHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Access to the sessions: the ones in use live in the SessionStore of this node, the rest in the
 * database. getSession looks only in the store, loadSession also brings a session from the
 * database into the store, and saveSession writes the stored session back.
 */
@Component
@Scope("singleton")
public class SessionAccessor {

	@Autowired
	@Qualifier("sessionStore")
	private SessionStore sessionStore;

	@Autowired
	@Qualifier("sessionDAO")
	private ISessionDAO sessiondao;

	@Autowired
	@Qualifier("sessionNodeDAO")
	private SessionNodeDAO sessionNodeDAO;

	@Autowired
	@Qualifier("documentFactory")
	private DocumentFactory documentFactory;

	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;

	/**
	 * Supplies a lock object per session id. The synchronized blocks exclude each other only if
	 * the same id always yields the same object.
	 */
	@Autowired
	private SessionSemaphore sema;

	// ***************************************
	// Sessions im Speicher
	// ***************************************

	/**
	 * Neue Session im Speicher anlegen, die id wird erzeugt.
	 */
	public Session createSession(String user, CLIENTPLATFORM clientType) {
		// Passing null leaves the choice of id to the store; nothing is written to the database
		// here.
		return sessionStore.createSession(null, user, clientType);
	}

	/**
	 * Null when the session is not held in memory on this node.
	 */
	public Session getSession(String sessionid) {
		// A null id finds nothing instead of reaching the store as a key.
		if (sessionid == null) {
			return null;
		}
		return sessionStore.getSession(sessionid);
	}

	/**
	 * The session from the store, or else from the database by id (or by TAN when no id is
	 * given), which is then added to the store. With a user given, only a session of that user is
	 * returned.
	 */
	public Session loadSession(String sessionid, String tan, String user) {
		Session session = getSession(sessionid);
		if (session == null) {
			// The id wins over the TAN when both are given; the TAN is used only when no id is
			// passed.
			Session loaded = sessionid != null ? sessiondao.loadbySessionID(sessionid) : sessiondao.loadbyTAN(tan);
			if (loaded == null) {
				return null;
			}
			// Locks on the id of the loaded session rather than on the argument, because a lookup
			// by TAN has no id beforehand.
			synchronized (sema.get(loaded.getId())) {
				// another request may have loaded it meanwhile; the stored instance wins
				session = sessionStore.getSession(loaded.getId());
				if (session == null) {
					session = loaded;
					sessionStore.addSession(session);
					// Only the request that actually put the session into the store registers this
					// node for it.
					registerNode(session);
					Log.jlog.debug("Session " + session.getId() + " aus der Datenbank geladen");
				}
			}
		}
		// The owner check also applies to sessions already in memory. Example: a session of 'u1'
		// requested with user 'u2' gives null, while user null accepts any owner.
		if (user != null && !user.equals(session.getUser())) {
			return null;
		}
		return session;
	}

	/**
	 * With balancing, the session is now served by this node.
	 */
	private void registerNode(Session session) {
		// Without balancing nothing is recorded. Otherwise a new SessionNode links the session id,
		// this worker and the owner, or an existing entry is moved to this worker.
		BalancingCookieHelper balancing = sessionNodeDAO.getBalancingCookieHelper();
		if (balancing.isBalancingActive()) {
			if (sessionNodeDAO.findNodeForSession(session.getId()) == null) {
				sessionNodeDAO.save(new SessionNode(session.getId(), balancing.getWorkerID(), session.getUser()));
			} else {
				sessionNodeDAO.modify(session.getId(), balancing.getWorkerID());
			}
		}
	}

	/**
	 * Writes the stored session to the database. The saved instance replaces it in the store, so
	 * callers read the session again with getSession afterwards.
	 */
	public void saveSession(String sessionid) throws SessionNotFoundException {
		// The lock keeps a concurrent load or reset of the same session from interleaving with the
		// save.
		synchronized (sema.get(sessionid)) {
			Session session = getSession(sessionid);
			if (session == null) {
				throw new SessionNotFoundException();
			}
			sessionStore.putSession(sessiondao.save(session));
		}
	}

	/**
	 * Nimmt die Session aus dem Speicher (ohne sie zu speichern).
	 */
	public void removeFromSessionStore(String sessionid) {
		// Any changes not yet saved are lost. With balancing, the node entry is removed too, so no
		// node stays recorded as serving the session.
		sessionStore.deleteSession(sessionid);
		if (sessionNodeDAO.getBalancingCookieHelper().isBalancingActive()) {
			sessionNodeDAO.remove(sessionid);
		}
	}

	/**
	 * Setzt Unterschriften und Gelesen-Status aller Dokumente zurueck.
	 */
	public void resetSession(Session session) {
		// reset runs under the session's lock, so it cannot interleave with saveSession on the
		// same id.
		synchronized (sema.get(session.getId())) {
			session.reset();
		}
	}

	public Session getLastUsedUsersSession(String user) {
		return sessionStore.getLastUsedUsersSession(user);
	}

	public void removeWaitingSignClient(String user, String clientType, String pairingToken) {
		sessionStore.removeWaitingSignClient(user, clientType, pairingToken);
	}

	public void removeAllWaitingSignClients(String user, String clientType) {
		sessionStore.removeAllWaitingSignClients(user, clientType);
	}

	/**
	 * True when every document of the session has been uploaded completely.
	 */
	public boolean uploadFinished(Session session) {
		// An empty document list gives true.
		for (Document doc : session.getDocumentList()) {
			if (!doc.isUploadCopmpleted()) {
				return false;
			}
		}
		return true;
	}

	// ***************************************
	// Dokumente
	// ***************************************

	public Document createDocument(Session session) throws DocumentStoreException {
		return createDocument(session, null);
	}

	/**
	 * Adds an empty document to the session. A blank id gets a UUID.
	 */
	public Document createDocument(Session session, String docid) throws DocumentStoreException {
		// Example: a docid of null or '  ' gets a random UUID, while 'doc1' is kept exactly as
		// given, without trimming.
		String id = (docid == null || docid.trim().isEmpty()) ? UUID.randomUUID().toString() : docid;
		// Ids are unique within a session; a duplicate throws before the factory creates anything.
		if (session.hasDocument(id)) {
			throw new DocumentStoreException("Dokument-ID '" + id + "' ist in der Session bereits vorhanden.");
		}
		Document doc = documentFactory.createDocument(id);
		session.getDocumentList().add(doc);
		session.touch();
		return doc;
	}

	/**
	 * Documents handed out (not closed) by any Aushaendigung of the session.
	 */
	public List<Document> getDocumentsAusgehaendigt(Session session) {
		return getDocumentsAusgehaendigt(session, false);
	}

	/**
	 * Documents handed over by a closing Aushaendigung of the session.
	 */
	public List<Document> getDocumentsAbgeschlossen(Session session) {
		return getDocumentsAusgehaendigt(session, true);
	}

	/**
	 * abschliesen selects closing or non-closing Aushaendigungen. The break adds each document
	 * only once, even when several matching entries list it, and the result keeps the order of the
	 * session's document list.
	 */
	private List<Document> getDocumentsAusgehaendigt(Session session, boolean abschliesen) {
		List<Document> ret = new ArrayList<Document>();
		for (Document doc : session.getDocumentList()) {
			for (Aushaendigung aushaendigung : session.getAusgehaendigt()) {
				if (aushaendigung.isAbschliesen() == abschliesen && aushaendigung.getDocids().contains(doc.getId())) {
					ret.add(doc);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Documents listed in the summary of the extern processing.
	 */
	public List<Document> getDocumentsExtern(Session session) {
		List<Document> ret = new ArrayList<Document>();
		// Without a summary of the extern processing, the result is an empty list.
		if (session.getSummaryExtern() != null) {
			Set<String> docids = session.getSummaryExtern().getExternDocids();
			for (Document doc : session.getDocumentList()) {
				if (docids.contains(doc.getId())) {
					ret.add(doc);
				}
			}
		}
		return ret;
	}

	// ***************************************
	// Externe Benutzer
	// ***************************************

	/**
	 * The extern user of a session held in memory, so that changes to it can be saved with
	 * saveSession.
	 */
	public ExternUser findExternUser(String sessionid, String userid) {
		// Searches only sessions in memory; the result is null for an unknown session or user id.
		Session session = getSession(sessionid);
		return session != null ? session.findExternUser(userid) : null;
	}

	/**
	 * Rollentyp des angemeldeten externen Benutzers in dieser Session, sonst null.
	 */
	public String getRoleTypeForExternUser(Session session) {
		AutenticatedExternUser externUSER = securityInfo.getExternUSER();
		if (externUSER == null) {
			return null;
		}
		// Uses the userid from the token data of the logged-in extern user; the result is null
		// when this session has no extern user with that id.
		ExternUser externUser = session.findExternUser(externUSER.getExternTokenData().getUserid());
		return externUser != null ? externUser.getRoletype() : null;
	}

	public ExternTokenData findExternTokenData(String token) {
		return sessiondao.findExternTokenData(token);
	}

	public ExternTokenData findExternTokenData(String sessionid, String userid) {
		return sessiondao.findExternTokenData(sessionid, userid);
	}

	public ExternUser selectExternUser(String userid) {
		return sessiondao.selectExternUser(userid);
	}

	/**
	 * The state in memory counts; otherwise the stored one, false if the session is unknown.
	 */
	public boolean isSessionExtern(String sessionid) {
		// Example: a session in memory with extern false gives false even if the database says
		// true. An unknown id with no stored value also gives false.
		Session session = getSession(sessionid);
		if (session != null) {
			return session.isExtern();
		}
		// The stored value may be null, so it is checked before unboxing.
		Boolean extern = sessiondao.isSessionExtern(sessionid);
		return extern != null && extern;
	}

	// ***************************************
	// Suche
	// ***************************************

	/**
	 * The stored sessions of the user; those held in memory are shown in their current state, and
	 * sessions not stored yet are added.
	 */
	public Collection<SessionInfo> findSessions(String user) {
		// Keyed by session id in insertion order, with database entries first. An entry from
		// memory replaces the stored one under the same id and keeps its position, and ids found
		// only in memory are appended.
		Map<String, SessionInfo> infos = new LinkedHashMap<String, SessionInfo>();
		for (SessionInfo info : sessiondao.findSessions(user)) {
			infos.put(info.getSessionid(), info);
		}
		for (SessionInfo info : sessionStore.createAndGetSessionInfoList(user)) {
			infos.put(info.getSessionid(), info);
		}
		return infos.values();
	}

	/**
	 * Sessions marked as deleted, of all users when user is null.
	 */
	public Collection<SessionInfo> findDeletedSessions(String user) {
		return sessiondao.findDeletedSessions(user);
	}

	public String findTANForSession(String sessionid) {
		// Memory first; the database is asked only when the session is not held on this node.
		Session session = getSession(sessionid);
		if (session != null) {
			return session.getTransaktionsnummer();
		}
		return sessiondao.findTANForSession(sessionid);
	}

	public String getSessionOwnerFromDB(String sessionid) {
		return sessiondao.getSessionOwnerFromDB(sessionid);
	}

	/**
	 * Sucht nur in den Sessions im Speicher.
	 */
	public Aushaendigung findAushaendigungByBestaetigenToken(String token) {
		return sessionStore.getAushaendigungByBestaetigenToken(token);
	}

	/**
	 * Sucht nur in den Sessions im Speicher.
	 */
	public String findSessionIdByAushaendigung(String token) {
		return sessionStore.getSessionIdByAushaendigung(token);
	}

	// ***************************************
	// Aenderungen in der Datenbank
	// ***************************************

	public int changeSessionOwner(String sessionid, String newOwner) {
		// This method changes only the database; it does not touch a copy of the session held in
		// the store.
		return sessiondao.changeSessionOwner(sessionid, newOwner);
	}

	public void saveDisplayNames(Session session) {
		sessiondao.saveDisplayNames(session);
	}

	/**
	 * Marks the stored session, by id or else by TAN, if it belongs to the user.
	 */
	public boolean markAsDeleteSession(String sessionid, String tan, String user) {
		// The id wins; the TAN is used only when no id is given.
		if (sessionid != null) {
			return sessiondao.markAsDeletedSessionID(sessionid, user);
		}
		return sessiondao.markAsDeletedbyTAN(tan, user);
	}

	/**
	 * The user's sessions in memory are marked as well, so a later save keeps the mark.
	 */
	public int markAllAsDeleteSession(String user) {
		// The copies in memory are marked first, then the database; the returned count comes from
		// the DAO.
		for (Session session : sessionStore.getUsersSessions(user)) {
			session.setMarkedAsDeleted(true);
		}
		return sessiondao.markAllAsDeleteSession(user);
	}

	/**
	 * Mirrors markAllAsDeleteSession: the mark is cleared in memory, then in the database.
	 */
	public int undeletedSessions(String user) {
		for (Session session : sessionStore.getUsersSessions(user)) {
			session.setMarkedAsDeleted(false);
		}
		return sessiondao.undeletedSessions(user);
	}

	/**
	 * Marked sessions still in memory leave the store too, so they are not saved again.
	 */
	public int deleteMarkedSessions(String user) {
		// Marked sessions leave the store before the database delete runs.
		for (Session session : sessionStore.getUsersSessions(user)) {
			if (session.isMarkedAsDeleted()) {
				removeFromSessionStore(session.getId());
			}
		}
		return sessiondao.deleteMarkedSessions(user);
	}

	public int deleteSession(String sessionid, String user) {
		// Database only; this method does not remove the session from the store.
		return sessiondao.deleteSession(sessionid, user);
	}

	public void deleteUserAndSessions(String userid) {
		// The id is trimmed and lowercased to match how user ids are stored; a null userid throws
		// NullPointerException.
		sessiondao.deleteUserAndSessions(userid.trim().toLowerCase());
	}

	// ***************************************
	// Getter
	// ***************************************

	public SessionStore getSessionStore() {
		// Direct access to the store bypasses the per-session locking of this class.
		return sessionStore;
	}

	public ISessionDAO getSessiondao() {
		return sessiondao;
	}

	public SessionNodeDAO getSessionNodeDAO() {
		return sessionNodeDAO;
	}

}
