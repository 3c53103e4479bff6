package de.is2.sign.service.model;

import java.util.Collection;
import java.util.Date;

/**
 * Data Access Object to load, search and delete Sessions in the database
 *
 *
 */
public interface ISessionDAO {

    Session save(Session session);

    Session loadbySessionID(String sessionid);

    Session loadbyTAN(String tan);

    /**
     * A single value is looked up as either a TAN or a session id.
     */
    Session loadbyTANOrSessionID(String tan);

    Collection<SessionInfo> findSessions(String usernameOrEmpfaenger);

    Collection<SessionInfo> findDeletedSessions(String usernameOrEmpfaenger);

    /**
     * Retrieve sessions older than given days.
     * @param usernameOrEmpfaenger
     * @param days
     * @return
     */
    Collection<SessionInfo> findOldSessions(String usernameOrEmpfaenger, int days);

    Collection<SessionInfo> findSessions(final SessionSearchFilter filter);

    /**
     * @param filter the search filter, as used by {@link #findSessions(SessionSearchFilter)}
     *
     * @return a matching for all sessions, which's "retrievals"
     * are all in "versendet" or "unterschrieben" state
     */
    @Deprecated
    Collection<SessionInfo> findSessionsMitVersendetenUnterschriebenenUnterlagen(final SessionSearchFilter filter);

    /**
     * Deletion is done in two steps. The mark methods flag sessions, findDeletedSessions lists
     * them, undeletedSessions reverses a mark, and deleteMarkedSessions removes the marked ones.
     */
    boolean markAsDeletedSessionID(String sessionid, String usernameOrEmpfaenger);

    boolean markAsDeletedbyTAN(String tan, String usernameOrEmpfaenger);

    /**
     * Undelete a session and all of its related retrievals.
     */
    int undeletedSessions(String sessionId);

    /**
     * This overload is scoped to one user or recipient. The no-argument deleteMarkedSessions takes
     * no such scope.
     */
    int deleteMarkedSessions(String usernameOrEmpfaenger);

    int markAllAsDeleteSession(String usernameOrEmpfaenger);

    String findTANForSession(String sessionid);

    void detach(Session s);

    String getSessionOwnerFromDB(String sessionid);

    void deleteUserAndSessions(String userId);

    int deleteMarkedSessions();

    /**
     * Days is a double, so fractional ages work: 0.5 means twelve hours. findOldSessions takes
     * whole days only.
     */
    int deleteOldSessions(double days);

    int changeSessionOwner(String username, String destinationUsername);

    StatusData readStatus(String sessionid, String userid);

    void saveDisplayNames(Session toBeEdited);

    /**
     * Overloaded with and without userid, like findSessions with a name or a SessionSearchFilter.
     */
    ExternTokenData findExternTokenData(String sessionid);

    ExternTokenData findExternTokenData(String sessionid, String userid);

    ExternUser selectExternUser(String sessionid);

    public int deleteSession(String sessionid, String userid);

    /**
     * Returns a boxed Boolean, so callers must handle null before unboxing.
     */
    Boolean isSessionExtern(String sessionId);

    /**
     * Sets the aushaendigen date
     * @param uuid
     * @param date
     * @return
     */
    boolean setAushaendigungBestaetigungsdatum(String uuid, Date date);

    /**
     * Returns true when the aushaendigen date is set
     * @param uuid
     * @return
     */
    boolean hasAushaendigungBestaetigsdatum(String uuid);

    /**
     * Searches the session with the aushaendigen
     * @param uuid
     * @return
     */
    String getSessionIdByAushaendigung(String uuid);
}
