/*
 * Runs the database migration once during context startup when the database.automigration property
 * is true. As a phase-1 lifecycle bean it starts after phase-0 beans such as DBCreate, so a
 * database created there exists before migration runs.
 */
package de.is2.sign.db;

import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.service.Log;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DBAutoMigration implements SmartLifecycle {

	private volatile boolean isRunning = false;
	@Value("${database.automigration}")
	private boolean automigrate;
	@Autowired
	@Qualifier("databaseMigration")
	DatabaseMigration migrator;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	public void stop(Runnable r) {
		isRunning = false;
		// The callback must run so that Spring knows this bean has finished stopping.
		r.run();
	}

	public void start() {
		isRunning = true;
		if (automigrate) {
			try {
				// A failed migration is only logged, and startup continues; isRunning is already
				// true either way.
				migrator.doMigration();
			} catch (Exception e) {
				Log.jlog.error("Migration fehlgeschlagen! ", e);
			}
		}
	}

	public String getDatabaseType() {

		return migrator.getDatabaseType();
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
}
