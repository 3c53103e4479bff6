/*
 * Manages the sticky-session cookie that tells the load balancer which node serves a client, and
 * determines this node's own ID. initWorkerID tries, in order, the configured balancing.nodeid,
 * the mapping stored through BalancingCookieDAO (properties file or database, chosen by
 * balancing.propertyfile.active) and the ID in the client's cookie, which is then stored for this
 * server. setCookie writes the node ID into the cookie value after the worker separator, replacing
 * an earlier ID. setCookieAndRedirect combines that with a 307 redirect to the same URL. A
 * separate X-Redirect cookie carries a redirect counter.
 */
package de.is2.sign.util;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Methoden für die Verwaltung des Balancing-Cookies.
 * </p>
 */
@Component
public class BalancingCookieHelper implements PropertyReloadingWatcher {

	public static final String REDIRECT_COOKIE = "X-Redirect";

    @Value("${balancing.active}")
	private boolean balancingActive;

    @Value("${balancing.workerSeperator}")
	private String workerSeperator;

    @Value("${balancing.cookieValue}")
	private String cookieValue;

    @Value("${balancing.cookieName}")
	private String cookieName;
	
    /**
     * Blank means auto detection. Once initWorkerID has set it to a non-blank value, every later
     * call returns early at the check below.
     */
    @Value("${balancing.nodeid}")
	private String workerID;

    @Value("${balancing.alwayssetcookie}")
	private boolean alwaysSetCookie;
    
    @Value("${balancing.propertyfile.active}")
    private boolean propertyfileActive;
    
	@PersistenceContext
	private EntityManager em;

	@Autowired
	private BalancingCookieDAO balancingCookieDAO;

	/**
	 * Prüft, ob eine Worker-ID konfiguriert wurde. Ist dies der Fall wird diese verwendet. Wenn nicht wird versucht über {@code serverID} die worker-ID für diese Instanz zu ermitteln. Alternativ kann die Cookie-Kette auch worker-IDs enthalten, die
	 * dann übernommen und gespeichert werden.
	 * 
	 * @param serverID
	 *            die Server-ID dieser Instanz
	 * @param cookies
	 *            die komplette Liste der Cookies des Request.
	 * @throws Exception
	 */
	public void initWorkerID(String serverID, Cookie[] cookies) throws Exception {
		// ist balancing nicht aktiv, dann ist hier nix zu tun
		if (balancingActive != true) {
			return;
		}

		// wenn balancing.workerid gesetzt wurde, übernehme diese und fertig.
		if (StringUtils.isNotBlank(workerID)) {
			return;
		}
		
		// verhindere, dass zur Hintertür ein ungültige ServerID gesetzt werden kann. NULL oder ein leerer String tut's dann schon mal auf keinen Fall
		if (StringUtils.isBlank(serverID)) {
			Log.jlog.error("NodeID auto detection: serverID returns nothing. Auto detection disabled.");
			return;
		}

		// lese NodeID aus DB bzw. Property-Datei für diese Instanz
		String myNodeID = null;
		try {
			// Any exception from the store is swallowed and treated like "not found", so the
			// cookie is tried next.
			myNodeID = propertyfileActive ? balancingCookieDAO.readNodeIDFromPropertyFile(serverID) : balancingCookieDAO.readNodeIDFromDB(serverID);		
		} catch (Exception e) {}

		// gefunden, kann zurückgegeben werden und schon sind alle froh.
		if (StringUtils.isNotBlank(myNodeID)) {
			Log.jlog.debug("NodeID auto detection: WorkerID read from database is " + myNodeID);
			this.workerID = myNodeID;
			return;
		}

		// nicht gefunden, dann mal sehen ob der Client bereits eine NodeID als Cookie mitgebracht hat, daher soll dieser bevorzugt werden
		String cookieNodeID = detectWorkerIDFromCookies(cookies);
		if (StringUtils.isNotBlank(cookieNodeID)) {
			Log.jlog.debug("NodeID auto detection: WorkerID extracted from cookie is " + cookieNodeID);
			// uuups, kennt dieser Server den Ailen nicht? Dann schnell mal dort eintragen.
			try {
				if (propertyfileActive) {
					// Persisting the cookie's ID lets the next initWorkerID call, and other
					// requests, find it in the store. Write failures are ignored, and the ID is
					// still used for this instance.
					balancingCookieDAO.writeNodeIDToPropertyFile(serverID,cookieNodeID);
				} else {
					balancingCookieDAO.writeNodeIDToDB(serverID,cookieNodeID); 
				}
			} catch (Exception e) {}
			// setze Wert und fertig.
			this.workerID = cookieNodeID;
			return;
		}

		// nicht gefunden - leeren Eintrag für diese Instanz hinterlegen
		try {
			if (propertyfileActive) {
				// Stores an empty entry for this server: "" in the file, null in the table. A
				// later lookup reads a blank ID and falls through to the cookie again.
				balancingCookieDAO.writeNodeIDToPropertyFile(serverID, "");
			} else {
				balancingCookieDAO.writeNodeIDToDB(serverID,null); 
			}
		} catch (Exception e) {}
	}

	/**
	 * Ermittelt aus den Cookies die Worker ID.
	 * 
	 * @param cookies
	 * @return Worker ID oder null
	 */
	public String detectWorkerIDFromCookies(Cookie[] cookies) {

		Cookie c = null;

		// erst einmal das richtige bitte...
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Only the first cookie with the configured name is used. Its name must be
				// non-null here, unlike in getSessionCookie.
				if (cookie.getName().equals(this.cookieName)) {
					c = cookie;
					break;
				}
			}
		}

		// prüfe, ob überhaupt ein cookie mit dem Namen gefunden wurde. Sonst ist die Arbeit getan.
		if (c == null || c.getValue() == null || !StringUtils.isNotBlank(c.getValue())) {
			return null;
		}

		// was steht im cookie?
		String regex = Pattern.quote(this.workerSeperator) + "([^" + Pattern.quote(this.workerSeperator) + "]*)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(c.getValue());
		Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " for your reference: workerSeperator=" + this.workerSeperator);
		if (matcher.find()) {
			String val = matcher.group(1);
			Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " ==> found workerid to be " + val);
			return val;
		} else {
			Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " ==> not found");
		}
		return null;
	}

	/**
	 * <p>
	 * Schreibt das Cookie nachträglich.
	 * </p>
	 * <p>
	 * Fügt im cookie den Namen hinzu, wenn dieser im Cookie noch nicht enthalten ist.
	 * </p>
	 * 
	 * @param value
	 *            Wert des Cookies
	 * @param request
	 *            der Request
	 * @param response
	 *            die Response, an welche das Set-Cookie gehängt wird.
	 */
	public void setCookie(String value, HttpServletRequest request, HttpServletResponse response) {

		// With separator "." and value "node2" this becomes ".node2", the same shape that
		// getWorkerRegex matches.
		value = this.workerSeperator + value;

		// Auslesen und speichern
		Cookie c;
		c = getSessionCookie(request);

		// anhängen
		if (c != null && c.getValue() != null && StringUtils.isNotBlank(c.getValue())) {
			// Bei Bedarf Cookie-Wert ersetzen
			if (containsWorkerID(c)) {
				// ersetze vorhandene Worker-ID gegen passenden Wert
				value = c.getValue().replaceFirst(getWorkerRegex(), value);
			} else {
				// An existing value without a separator gets the ID appended: "abc" becomes
				// "abc.node2".
				value = c.getValue() + value;
			}
		}

		// den Value-String nach Vorlage erstellen
		String cookie = this.cookieValue;
		// The cookieValue template must contain "##value##", otherwise the node ID is dropped.
		// With the template "##value##;Path=/" the header value becomes "abc.node2;Path=/".
		cookie = cookie.replaceFirst("##value##", value);

		// cookie schreiben
		Log.jlog.debug("Balancing: set Set-Cookie " + this.cookieName + "=" + cookie);
		// The header is written as raw text, so any attributes in the template are sent exactly as
		// written.
		response.addHeader("Set-Cookie", this.cookieName + "=" + cookie);
	}

	protected boolean containsWorkerID(Cookie cookie) {
		Pattern pattern = Pattern.compile(getWorkerRegex());
		return pattern.matcher(cookie.getValue()).find();
	}

	protected String getCookie(HttpServletRequest request, String cookieName) {

		if (cookieName == null) {
			return null;
		}

		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName() != null && cookie.getName().equals(cookieName)) {
					return cookie.getValue();
				}
			}
		}

		return null;
	}

	protected Cookie getSessionCookie(HttpServletRequest request) {

		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName() != null && cookie.getName().equals(this.cookieName)) {
					Log.jlog.debug("Balancing: read Cookie " + this.cookieName + "=" + cookie.getValue());
					return cookie;
				}
			}
		}

		return null;
	}

	public int getRedirectCount(HttpServletRequest request) {

		String value = getCookie(request, REDIRECT_COOKIE);

		try {
			// A missing, non-numeric or out-of-int-range value counts as 0. "3" gives 3, and
			// negative numbers parse as they are.
			return StringUtils.isNotBlank(value) ? Integer.parseInt(value) : 0;
		} catch (NumberFormatException exp) {
			return 0;
		}

	}

	public void addRedirectCookie(HttpServletResponse response, int count) {
		// Path=/ sends the counter with every path on the host, and HttpOnly keeps it out of reach
		// of page scripts.
		response.addHeader("Set-Cookie", REDIRECT_COOKIE + "=" + (count) + ";PATH=/;HttpOnly");		
	}
	
	public void setCookieAndRedirect(String node, HttpServletRequest req, HttpServletResponse resp) {
		Log.jlog.debug("Balancing: set Cookie to node " + node + " and redirect (307) client for his request to " + getQueryURL(req));
		setCookie(node, req, resp);
		// 307, unlike 302, makes the client repeat the same method and body, so a POST reaches the
		// new node intact.
		resp.setStatus(307);
		resp.addHeader("Location", getQueryURL(req));
	}

	/**
	 * Erstellt aus der Server-URL die die Client-URL. Also die, die tatsächlich aufgerufen wurde.
	 * 
	 * @param request
	 *            Request von dem die URL bestimmt werden soll
	 * @return die URL der aktuellen Anfrage im Browser.
	 */
	public String getQueryURL(HttpServletRequest request) {
		// The URL is rebuilt from scheme, host, port and path as this server received them, and
		// the query string is appended unchanged.
		StringBuffer requestURL = request.getRequestURL();
		String queryString = request.getQueryString();

		if (queryString == null) {
			return requestURL.toString();
		} else {
			return requestURL.append('?').append(queryString).toString();
		}
	}

	@PostConstruct
	public void validateProperties() {
		// The else branch also runs when balancing is off and then logs the possibly blank
		// workerID.
		if (isBalancingActive() && StringUtils.isBlank(workerID)) {
			Log.jlog.info("balancing.workerid is not set an will therefore dynamically read from the database table nodeconfig.");
		} else {
			Log.jlog.info("This node is configured as node '" + workerID + "'");
		}
	}

	protected String getWorkerRegex() {
		// The same pattern as in detectWorkerIDFromCookies but without the capturing group: the
		// separator plus the following run of non-separator characters.
		return Pattern.quote(this.workerSeperator) + "[^" + Pattern.quote(this.workerSeperator) + "]*";
	}

	@Override
	public void propertiesRealoded() {
		// This only logs again. The injected @Value fields are not re-read here.
		validateProperties();
	}

	public boolean isBalancingActive() {
		return balancingActive;
	}

	public void setBalancingActive(boolean balancingActive) {
		this.balancingActive = balancingActive;
	}

	public void setWorkerSeperator(String workerSeperator) {
		this.workerSeperator = workerSeperator;
	}

	public String getWorkerSeperator() {
		return workerSeperator;
	}

	public String getCookieValue() {
		return cookieValue;
	}

	public void setCookieValue(String cookieValue) {
		this.cookieValue = cookieValue;
	}

	public String getCookieName() {
		return cookieName;
	}


	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	public String getWorkerID() {
		return workerID;
	}

	public boolean isAlwaysSetCookie() {
		return alwaysSetCookie;
	}

	public boolean isPropertyfileActive() {
		return propertyfileActive;
	}


	
}
