/*
 * Creates the database at startup when the database.createIfAbsent property is true. Phase 0 is
 * below the phase 1 of the other lifecycle beans here. This bean therefore starts before migration
 * and cleanup, and at shutdown it stops after them.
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
public class DBCreate implements SmartLifecycle {

	private volatile boolean isRunning = false;
	@Autowired
	@Qualifier("databaseMigration")
	DatabaseMigration migrator;

	@Value("${database.createIfAbsent}")
	private boolean createIfAbsent;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	public void stop(Runnable r) {
		isRunning = false;
		r.run();
	}

	public void start() {
		isRunning = true;
		if (createIfAbsent) {
			try {
				migrator.createDatabaseIfAbsent();

			} catch (Exception e) {
				// A failure is only logged; the phase-1 beans still start afterwards.
				Log.jlog.error("DBCreate fehlgeschlagen! ", e);
			}
		}
	}

	public void stop() {
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getPhase() {
		return 0;
	}
}
