/*
 * Calls SessionStore.cleanupSessions(false) when the context shuts down, logged as persisting open
 * sessions; start only marks the bean running. Being in phase 1, it is stopped before phase-0
 * beans such as DBCreate.
 */
package de.is2.sign.db;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.SessionStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DBPersistOnShutdown implements SmartLifecycle {

	private volatile boolean isRunning = false;
	@Autowired
	@Qualifier("sessionStore")
	SessionStore sessionStore;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	/**
	 * Spring stops SmartLifecycle beans through this variant. Errors are caught so that isRunning
	 * is cleared and the callback still runs, letting shutdown proceed.
	 */
	public void stop(Runnable r) {
		Log.jlog.info("Persisting open sessions...");
		try {
			sessionStore.cleanupSessions(false);
		} catch (Exception e) {
			Log.jlog.error("Error while DBPersistOnShutdown.stop", e);
		}
		isRunning = false;
		r.run();
	}

	public void start() {
		isRunning = true;
	}

	@Override
	public void stop() {
		// Does the same work as stop(Runnable), for callers that use the plain Lifecycle stop.
		try {
			sessionStore.cleanupSessions(false);
		} catch (Exception e) {
			Log.jlog.error("Error while DBPersistOnShutdown.stop", e);
		}
		isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public int getPhase() {
		return 1;
	}

	public SessionStore getSessionStore() {
		return sessionStore;
	}

	public void setSessionStore(SessionStore sessionStore) {
		this.sessionStore = sessionStore;
	}

}
