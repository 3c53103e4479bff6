package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;

import java.util.List;

/**
 * Store of sessions keyed by session id, with lookups per user and by Aushaendigung data.
 */
public interface ISessionStore {

	/**
	 * Ausschließlich zum Erstellen einer neuen Session verwenden.
	 */
	Session createSession(String sessionid, String user, CLIENTPLATFORM clientType);

	Session getSession(String sessionid);

	void delete();

	void deleteSession(String sessionid);

	List<Session> getUsersSessions(String user);

	Session getLatestCreatedUsersSession(String user);

	Session getLastUsedUsersSession(String user);

	void addSession(Session session);

	/**
	 * Entfernt alle Clientplatforms aus der Warteliste
	 *
	 * @param sessionid
	 * @param user
	 */
	void removeAllWaitingSignClients(String sessionid, String user);

	/**
	 * Entfernt einen Client von der Warteliste
	 *
	 * @param sessionid
	 * @param user
	 * @param waitingSignClient
	 */
	void removeWaitingSignClient(String sessionid, final String user, String waitingSignClient);

	/**
	 * Fuegt eine die Session zum Store hinzu.
	 *
	 * @param session
	 */
	void putSession(Session session);

	/**
	 * Erzeugt eine Liste von SessionInfos
	 *
	 * @param user
	 * @return
	 */
	List<SessionInfo> createAndGetSessionInfoList(String user);

	void removeUserSessions(String user);

	/**
	 * Finds an Aushaendigung by its confirmation token instead of by session id.
	 */
	Aushaendigung getAushaendigungByBestaetigenToken(String token);

	/**
	 * perform a search of all sessions to find the session id of an aushaendigung by its id
	 *
	 * @param aushaendigungid
	 * @return
	 */
	String getSessionIdByAushaendigung(String aushaendigungid);

}
