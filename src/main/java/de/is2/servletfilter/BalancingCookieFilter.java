/*
 * Routes each request to the cluster node that holds its session, using cookies managed by
 * BalancingCookieHelper. When balancing is active, doFilter takes the session id from the
 * "sessionid" parameter or, failing that, derives it from an Aushaendigung token or a pairing
 * code. It then looks up the owning node in SessionNodeDAO and redirects through a cookie when
 * that node differs from this one. getServerID determines this node's id once and caches it.
 * setCookieAndRedirect and isRedirectLoop count redirects in a cookie, and after too many hops
 * they stop redirecting and drop the session mapping.
 */
package de.is2.servletfilter;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.util.BalancingCookieHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Handle Balancing
 */
@Component("balancingFilter")
@Scope(value = "singleton")
public class BalancingCookieFilter extends GenericFilterBean {

    @Autowired
    @Qualifier("is2MessageSource")
    private IS2MessageSource is2MessageSource;

    @Autowired
    private SessionNodeDAO sessionNodeDAO;

    @Autowired
    private SessionAccessor sessionAccessor;

    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    /**
     * Name of both the Java system property and the environment variable that getServerID checks
     * first; a blank value skips both sources.
     */
    @Value("${balancing.nodeidenvproperty}")
    private String serverIDEnvPropertyName;

    /**
     * Filled lazily by the first getServerID call and reused for all later requests; it stays null
     * only if no source yields a value.
     */
    private String serverID;

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
        // With balancing off, every request passes through untouched and no cookies are set.
        if (false == balancingCookieHelper.isBalancingActive()) {
            chain.doFilter(req, res);
        } else {
            final HttpServletRequest request = (HttpServletRequest) req;
            final HttpServletResponse response = (HttpServletResponse) res;
            String sessionid = request.getParameter("sessionid");

            // falls keine sessionid gefunden wurde, evtl. ueber andere params rausfinden (z.B. Aushaendigungslink)
            if (sessionid == null) {
                String reqUrl = request.getRequestURL().toString();
                // Only two request kinds get a derived session id: a URL containing
                // "/aushaendigung/bestaetigen" with a "token" parameter, or a URL containing
                // "/signapp" with a "code" parameter. All others keep a null id.
                if (reqUrl.contains("/aushaendigung/bestaetigen") && request.getParameter("token") != null) {
                    // Anfrage erkennen, die auf /aushaendigung/bestaetigen/ geht und Token-Request-Parameter enthaelt
                    sessionid = sessionAccessor.findSessionIdByAushaendigung(request.getParameter("token"));
                    if (sessionid == null) {
                        // in DB suchen
                        sessionid = sessionAccessor.getSessiondao().getSessionIdByAushaendigung(request.getParameter("token"));
                    }
                    Log.jlog.debug("Balancing: detected sessionid by confirmationlink. sessionid is: " + sessionid);
                } else if (reqUrl.contains("/signapp") && request.getParameter("code") != null) {
                    //Prüfen ob eine Sessionzuordnung über einen PairingCode möglich ist
                    SessionNode sessionNode = sessionNodeDAO.findNodeForPairingCode(request.getParameter("code"));
                    if (null != sessionNode) {
                        // An unknown pairing code leaves sessionid null, so unless sessionidtoload
                        // is present the request takes the no-session branch below.
                        sessionid = sessionNode.getId();
                        Log.jlog.debug("Balancing: detected sessionid by applos-pairingcode. sessionid is: " + sessionid);
                    }

                }
            }
            String sessionidtoload = request.getParameter("sessionidtoload");

            // setze ServerID im Balancing
            try {
                // Failures here are only logged, so the request still proceeds and getWorkerID is
                // read regardless.
                balancingCookieHelper.initWorkerID(getServerID(request), request.getCookies());
            } catch (Exception exp) {
                Log.jlog.error("Error initalizing workerID", exp);
            }

            String myWorkerNodeID = balancingCookieHelper.getWorkerID();
            Log.jlog.debug("processing request on node " + myWorkerNodeID + ": " + balancingCookieHelper.getQueryURL(request));

            // A request with neither parameter is served locally. The node cookie is set only when
            // isAlwaysSetCookie is true, and on this path the redirect counter is not reset.
            if (sessionid == null && sessionidtoload == null) {
                // special case - no balancing session, just link it back to this node, if needed
                Log.jlog.debug("Balancing: no sessionid for request " + balancingCookieHelper.getQueryURL(request));

                if (balancingCookieHelper.isAlwaysSetCookie()) {
                    balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
                }
                chain.doFilter(req, res);
            } else {
                // check, if cookie points to the correct worker node
                if (sessionid != null) {
                    Log.jlog.debug("Balancing: found sessionid " + sessionid + " for request " + balancingCookieHelper.getQueryURL(request));
                }
                final HttpSession session = request.getSession();

                // send Cookie wih RedirectURL
                final SavedRequest savedRequest = (SavedRequest) session.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
                if (savedRequest != null) {
                    // The saved-request redirect URL is copied into a "SAVED_REQUEST" cookie so
                    // the browser carries it even if the request is then redirected to another
                    // node.
                    response.addCookie(new Cookie("SAVED_REQUEST", savedRequest.getRedirectUrl()));
                }

                SessionNode sessionNode = null;
                Log.jlog.debug("Balancing: i'm node " + myWorkerNodeID);

                // process sessionidtoload
                if (sessionidtoload != null) {
                    Log.jlog.debug("Balancing: found sessionidtoload " + sessionidtoload + " for request " + balancingCookieHelper.getQueryURL(request));
                    // sessionidtoload takes precedence: when both ids are present, its node alone
                    // decides the target, and sessionid is only saved before leaving.
                    sessionNode = sessionNodeDAO.findNodeForSession(sessionidtoload);
                    if (sessionNode != null) {
                        Log.jlog.debug("Balancing: sessionidtoload " + sessionidtoload + " is on node " + sessionNode.getNode());
                        if (false == sessionNode.getNode().equals(myWorkerNodeID)) {
                            try {
                                if (sessionid != null) {
                                    // The current session is saved through the session accessor
                                    // before the redirect; a SessionNotFoundException is logged
                                    // and the redirect proceeds anyway.
                                    sessionAccessor.saveSession(sessionid);
                                }
                            } catch (SessionNotFoundException e) {
                                Log.jlog.error("Error storing session on redirect to different node", e);
                            }

                            // reset redirect cookie and redirect to different worker node
                            if (setCookieAndRedirect(request, response, sessionNode, sessionidtoload)) {
                                return;
                            }
                        } else {
                            if (balancingCookieHelper.isAlwaysSetCookie()) {
                                balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
                            }
                        }
                    }
                } else if (sessionid != null) {
                    sessionNode = sessionNodeDAO.findNodeForSession(sessionid);
                    // Pruefe, ob Rediret aufgrund von Vorgangsverwaltung notwendig ist
                    String idAuthorizingParam = request.getParameter("idVorgangsverwaltung"); //Fuer die Vorganssverwaltung
                    // An idVorgangsverwaltung parameter suppresses the plain redirect. The node of
                    // that id then decides whether to redirect and is also the redirect target.
                    if (sessionNode != null && !sessionNode.getNode().equals(myWorkerNodeID) && idAuthorizingParam == null) {
                        Log.jlog.debug("Balancing: Session " + sessionid + " is on node " + sessionNode.getNode() + " my node id is " + myWorkerNodeID
                                       + " ==> redirect");
                        if (setCookieAndRedirect(request, response, sessionNode, sessionid)) {
                            return;
                        }
                    } else if (idAuthorizingParam != null) {
                        // Example: sessionid lives on node A, idVorgangsverwaltung lives on node
                        // B, and this node is A, so the request is redirected to B. The redirect
                        // also needs sessionid itself to be mapped, so an unmapped sessionid keeps
                        // the request here.
                        SessionNode sessionNodeVorgangsverwaltung = sessionNodeDAO.findNodeForSession(idAuthorizingParam);
                        if (sessionNode != null && sessionNodeVorgangsverwaltung != null
                            && !sessionNodeVorgangsverwaltung.getNode().equals(myWorkerNodeID)) {
                            Log.jlog.debug("Balancing: SessionVorgangsverwaltung " + idAuthorizingParam + " is on node " + sessionNodeVorgangsverwaltung.getNode()
                                           + " my node id is " + myWorkerNodeID + "==>redirect");
                            // Redirect zu Session fuer die der Vorgang gestartet wurde
                            if (setCookieAndRedirect(request, response, sessionNodeVorgangsverwaltung, idAuthorizingParam)) {
                                return;
                            }
                        } else if (balancingCookieHelper.isAlwaysSetCookie()) {
                            balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
                        }
                    } else if (balancingCookieHelper.isAlwaysSetCookie()) {
                        balancingCookieHelper.setCookie(myWorkerNodeID, request, response);
                    }

                }

                // no wrong node - reset redirect count and forward
                balancingCookieHelper.addRedirectCookie(response, 0);
                chain.doFilter(req, res);
            }
        }

    }

    /**
     * Sources are tried in order: Java system property, then the environment variable of the same
     * name, then the local host name, then the request's server name and port, such as
     * "example.org:8443". The first non-blank value is cached in serverID, so later calls skip
     * every lookup even if the environment changes.
     */
    protected String getServerID(HttpServletRequest request) throws UnknownHostException {
        if (serverID == null) {
            // Hostname
            String hostname = null;
            // The host lookup runs before the properties are checked. If it fails, the host name
            // is skipped and the other sources are still used.
            try {
                if (null != InetAddress.getLocalHost()) {
                    hostname = InetAddress.getLocalHost().getHostName();
                }
            } catch (UnknownHostException e) {
                Log.jlog.warn("Hostname could not be resolved (nodeid detection): " + e.getMessage());
            }

            // Java Property
            String systemProperty = null;

            // Environment Property
            String systemEnvProperty = null;

            if (StringUtils.isNotBlank(serverIDEnvPropertyName)) {
                systemProperty = System.getProperty(serverIDEnvPropertyName);
                systemEnvProperty = System.getenv(serverIDEnvPropertyName);

                Log.jlog.debug("property-key (nodeid detection) for environment: " + serverIDEnvPropertyName);
                Log.jlog.debug("java-property (nodeid detection): " + systemProperty);
                Log.jlog.debug("environment-property (nodeid detection): " + systemEnvProperty);
            } else {
                Log.jlog.debug("no property found for nodeid detection over environment-variable.");
            }

            if (StringUtils.isNotBlank(serverIDEnvPropertyName) && StringUtils.isNotBlank(systemProperty)) {
                serverID = systemProperty;
                Log.jlog.debug("Take ServerID Value from ENV Value for " + serverIDEnvPropertyName + ": " + serverID);
            }
            // Wurde als Java-Property kein Value gefunden, dann versuche die Environment-Variable
            else if (StringUtils.isNotBlank(serverIDEnvPropertyName) && StringUtils.isNotBlank(systemEnvProperty)) {
                serverID = systemEnvProperty;
                Log.jlog.debug("Take ServerID Value from ENV Value for " + serverIDEnvPropertyName + ": " + serverID);
            } else if (StringUtils.isNotBlank(hostname)) {
                Log.jlog.info("InetAddress.localHost.hostName:" + hostname);
                serverID = hostname;
            } else if (request != null) {
                final String reqhost = request.getServerName() + ":" + request.getServerPort();
                Log.jlog.debug("ServerID from request is " + reqhost);
                serverID = reqhost;
            }
        }
        return serverID;
    }

    /**
     * Returns true only when a redirect to the session's node was issued, which tells doFilter to
     * stop. On a detected loop it resets the counter, removes the session's node mapping and
     * returns false, so the request is handled locally.
     */
    protected boolean setCookieAndRedirect(HttpServletRequest request, HttpServletResponse response, SessionNode sessionNode, String sessionID)
            throws ServletException {
        if (isRedirectLoop(sessionNode, request, response)) {
            Log.jlog.warn("Balancing: Redirect-Loop detected, deleting Session with ID " + sessionID);
            balancingCookieHelper.addRedirectCookie(response, 0);
            sessionNodeDAO.remove(sessionID);
            return false;
        } else {
            balancingCookieHelper.setCookieAndRedirect(sessionNode.getNode(), request, response);
            return true;
        }
    }

    /**
     * analyse redirect count to detect a redirect loop
     */
    protected boolean isRedirectLoop(SessionNode sessionNode, HttpServletRequest request, HttpServletResponse response) {
        // Example, starting from a count of 0: the hops write 1, 2 and 3, and the next attempt
        // reads 3, which exceeds 2, so it counts as a loop. Because a request served without
        // redirect resets the cookie to 0, only consecutive redirects count.
        int redirectCounter = balancingCookieHelper.getRedirectCount(request);
        if (redirectCounter > 2) { // schema node 1 -> node 2 -> node 1: redirect to node 1 with redirect count = 2
            return true;
        } else {
            balancingCookieHelper.addRedirectCookie(response, ++redirectCounter);
            Log.jlog.debug("Balancing: Redirect No. " + redirectCounter);
            return false;
        }
    }
}
