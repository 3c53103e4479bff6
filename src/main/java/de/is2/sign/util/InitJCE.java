/*
 * Registers a JCE security provider at the last position of the JVM-wide provider list and logs
 * the list before and after.
 */
package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.security.Provider;
import java.security.Security;

import org.apache.commons.lang.ArrayUtils;

public class InitJCE {

	public static void init(Provider provider) {
		Log.jlog.info("configuring java.security.Security with new provider " + provider);
		Log.jlog.info("currently installed providers: " + ArrayUtils.toString(Security.getProviders()));
		// addProvider does nothing and returns -1 for a name already installed. Removing the old
		// entry first makes the given instance replace it, now at the last preference position.
		if (Security.getProvider(provider.getName()) != null) {
			Log.jlog.info("new provider already present: removing it before readding");
			Security.removeProvider(provider.getName());
		}
		int position = Security.addProvider(provider);
		Log.jlog.info("new provider added at preference position " + position);
		Log.jlog.info("currently installed providers: " + ArrayUtils.toString(Security.getProviders()));
	}

}
