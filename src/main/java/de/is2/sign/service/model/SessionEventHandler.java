/*
 * Spring component that, for a session being deleted, logs at debug level. It then has
 * TemporaryMobileStore drop the mobiles registered under that session's id.
 */
package de.is2.sign.service.model;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.TemporaryMobileStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Notified by Session.delete() when a session is removed from the session store.
 */
@Component
public class SessionEventHandler {

	@Autowired
	private TemporaryMobileStore temporaryMobileStore;

	/**
	 * Devices paired only to this session lose their pairing with it.
	 */
	public void delete(Session session) {
		// session must not be null, since its id is read for both the log and the store call.
		Log.jlog.debug("Session " + session.getId() + " deleted, unpairing its temporary mobiles");
		temporaryMobileStore.removeMobiles(session.getId());
	}

}
