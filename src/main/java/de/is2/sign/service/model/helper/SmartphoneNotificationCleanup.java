/*
 * Drops waiting sign clients from a session once their stored timestamp has passed, logging each
 * removal at debug level.
 */
package de.is2.sign.service.model.helper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;

import java.util.Date;
import java.util.Enumeration;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SmartphoneNotificationCleanup {
	public void cleanup(Session session) {
		Enumeration<String> ckeys = session.getWaitingsignclients().keys();
		String ckey = "";
		while (ckeys.hasMoreElements()) {
			ckey = ckeys.nextElement();
			// Passing false means a timestamp of 0 counts as expired here, so such clients are
			// removed too.
			if (isTimestampExpired(session.getWaitingsignclients().get(ckey)
					.getTimestamp(), false)) {
				Log.jlog.debug("SignClient removed because of timeout");
				session.getWaitingsignclients().remove(ckey);
			}
		}
	}

	// With zeroinfinate set, a timestamp of 0 never expires.
	protected boolean isTimestampExpired(long timestamp, boolean zeroinfinate) {
		if (zeroinfinate && timestamp == 0) {
			return false;
		}
		// The timestamp is read as an expiry instant in epoch milliseconds: for example, 1000 is
		// expired whenever the clock reads past 1000 ms.
		return (timestamp < new Date().getTime());
	}

}
