/*
 * Spring calls cleanup when the container destroys this singleton; it only logs that shutdown has
 * started.
 */
package de.is2.sign;

import de.is2.sign.service.Log;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ApplicationCleanup {

	@PreDestroy
	public void cleanup() {
		Log.jlog.info("Application shutdown initated.");
	}
}
