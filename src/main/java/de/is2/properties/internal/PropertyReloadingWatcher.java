/*
 * Callback contract for beans that must refresh derived state after the configuration properties
 * have been reloaded.
 */
package de.is2.properties.internal;

public interface PropertyReloadingWatcher {
	void propertiesRealoded();
}
