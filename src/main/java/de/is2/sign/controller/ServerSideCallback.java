/*
 * Records server-side callback requests rather than sending them: each allowed event becomes a
 * URL, built from the given base URL plus eventid, sessionid and data query parameters, and is
 * saved with the current worker ID through the DAO. A comma-separated property decides which event
 * IDs are allowed. It is parsed into a lowercase set at startup and again when properties are
 * reloaded. removeCallbacks deletes a session's stored entries.
 */
package de.is2.sign.controller;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ServerSideCallbackEntity;
import de.is2.sign.service.model.accessor.ServerSideCallbackDAO;
import de.is2.sign.service.rest.IServerSideCallBackEventIDs;
import de.is2.sign.util.BalancingCookieHelper;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ServerSideCallback implements PropertyReloadingWatcher {

	@Value("${serversidecallback.enabledevents}")
	private String enabledEvents;
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	@Autowired
	ServerSideCallbackDAO dao;

	/**
	 * Holds lowercased, trimmed IDs; isEnabled normalizes its argument the same way, so matching
	 * ignores case and surrounding blanks.
	 */
	private final Set<String> enabledEventIDs = new HashSet<>();

	/**
	 * Set when any entry is "*", which allows every event ID whatever the set holds.
	 */
	private boolean enabledAllEventIDs = false;

	@PostConstruct
	public void init() {
		// start from scratch so a reload also drops events no longer configured
		enabledEventIDs.clear();
		enabledAllEventIDs = false;
		// A null or blank property leaves both fields cleared, so no event is enabled. Example: "
		// Signed , CANCEL" yields {"signed", "cancel"}.
		if (enabledEvents != null && enabledEvents.trim().length() > 0) {
			String[] split = enabledEvents.toLowerCase().split(",");
			for (String v : split) {
				enabledEventIDs.add(v.toLowerCase().trim());
				if (v.trim().equals("*")) {
					enabledAllEventIDs = true;
				}
			}
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void removeCallbacks(String sessionid) {
		if (sessionid == null) {
			return;
		}
		dao.deletebySessionID(sessionid);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void doCallback(String sessionid, String url, IServerSideCallBackEventIDs ID) {

		doCallback(sessionid, url, ID, null);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void doCallback(String sessionid, String url, IServerSideCallBackEventIDs ID, String data) {
		// A session without a callback URL is skipped silently, and so is an event that is not
		// enabled.
		if (url == null || url.trim().length() == 0) {
			return;
		}
		if (isEnabled(ID.toString()) == false) {
			return;
		}

		// fromHttpUrl throws IllegalArgumentException for a URL that is not http or https, and
		// that exception propagates to the caller.
		UriComponentsBuilder oUriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(url).queryParam("eventid", ID.toString()).queryParam("sessionid", sessionid)
				.queryParam("data", data);
		URI uri = oUriComponentsBuilder.build().encode().toUri();

		// The entry records which node created it.
		String nodeid = balancingCookieHelper.getWorkerID();
		Log.jlog.debug("Adding Serversidecallback " + sessionid + ":" + uri + ":" + nodeid);
		ServerSideCallbackEntity cb = new ServerSideCallbackEntity(uri.toString(), sessionid, nodeid);
		dao.save(cb);

	}

	public boolean isEnabled(String id) {
		if (enabledEventIDs == null) {
			return false;
		}
		return enabledAllEventIDs || enabledEventIDs.contains(id.trim().toLowerCase());
	}

	@Override
	public void propertiesRealoded() {
		init();

	}
}
