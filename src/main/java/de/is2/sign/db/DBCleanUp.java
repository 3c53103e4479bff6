/*
 * At startup, and only when load balancing is active, asks SessionNodeDAO to clean up. This runs
 * in lifecycle phase 1, after phase-0 beans such as DBCreate.
 */
package de.is2.sign.db;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.util.BalancingCookieHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DBCleanUp implements SmartLifecycle {

	private volatile boolean isRunning = false;
	@Autowired
	private SessionNodeDAO sessionNodeDAO;
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	public void stop(Runnable r) {
		isRunning = false;
		r.run();
	}

	public void start() {
		// Without balancing the bean stays not running, so Spring does not call stop on it at
		// shutdown.
		if (false == balancingCookieHelper.isBalancingActive()) {
			return;
		}
		isRunning = true;
		try {
			sessionNodeDAO.cleanUp();
		} catch (Exception e) {
			// Errors are logged so that they do not abort context startup.
			Log.jlog.error("CleanUp fehlgeschlagen! ", e);
		}
	}

	public void stop() {
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getPhase() {
		return 1;
	}

	public BalancingCookieHelper getBalancingCookieHelper() {
		return balancingCookieHelper;
	}

}
