/*
 * Builds a polling watcher for the resources that resolve to files. Resources whose getFile throws
 * are logged and skipped, and if none remain no watcher is returned. When run, the watcher records
 * one timestamp per file. It then checks every INTERVAL_MILLIS and calls the publisher for each
 * resource whose timestamp differs, until its thread is interrupted.
 */
package de.is2.properties.internal;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

import de.is2.sign.service.Log;

/**
 * Erzeugt Watcher, die die Dateien der Ressourcen (bei Verzeichnissen deren Inhalt) in
 * regelmäßigen Abständen auf Änderungen prüfen.
 */
@Component
public class PropertiesWatcherFactory {

	/**
	 * Poll period in milliseconds.
	 */
	private static final long INTERVAL_MILLIS = 5000;

	/**
	 * @return null, wenn keine der Ressourcen im Dateisystem liegt
	 */
	public PropertiesWatcher create(final Resource[] resources, final PropertiesWatcher.EventPublisher publisher) {
		final Map<Resource, File> files = new HashMap<Resource, File>();
		for (Resource resource : resources) {
			try {
				files.put(resource, resource.getFile());
			} catch (IOException e) {
				Log.jlog.debug("Resource is not in the file system: " + resource);
			}
		}
		if (files.isEmpty()) {
			return null;
		}
		return new PropertiesWatcher() {
			@Override
			public void run() {
				// The baseline is taken when run starts, not in create, so a change made between
				// the two is not reported.
				Map<Resource, Long> stamps = new HashMap<Resource, Long>();
				for (Map.Entry<Resource, File> entry : files.entrySet()) {
					stamps.put(entry.getKey(), lastModified(entry.getValue()));
				}
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(INTERVAL_MILLIS);
					} catch (InterruptedException e) {
						// An interrupt during sleep ends the watcher; the exception clears the
						// interrupt flag, and it is not set again.
						return;
					}
					for (Map.Entry<Resource, File> entry : files.entrySet()) {
						long stamp = lastModified(entry.getValue());
						// Any difference counts as a change, including an older time or 0 for a
						// file that has vanished; the new stamp replaces the old one, so each
						// change is reported once.
						if (stamp != stamps.get(entry.getKey())) {
							stamps.put(entry.getKey(), stamp);
							publisher.onResourceChanged(entry.getKey());
						}
					}
				}
			}
		};
	}

	// Bei Verzeichnissen zählt die jüngste Änderung des Verzeichnisses oder einer seiner Dateien.
	private static long lastModified(File file) {
		long stamp = file.lastModified();
		// listFiles gives null for a plain file, so only its own time counts. For a directory only
		// its direct children are checked, not deeper levels.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				stamp = Math.max(stamp, child.lastModified());
			}
		}
		return stamp;
	}
}
