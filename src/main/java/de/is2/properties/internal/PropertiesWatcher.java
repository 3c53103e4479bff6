/*
 * Runnable that watches resources and reports each change through the nested EventPublisher
 * callback.
 */
package de.is2.properties.internal;

import org.springframework.core.io.Resource;

/**
 * Überwacht Ressourcen im Dateisystem und meldet Änderungen an einen EventPublisher.
 */
public interface PropertiesWatcher extends Runnable {

	interface EventPublisher {
		void onResourceChanged(Resource resource);
	}
}
