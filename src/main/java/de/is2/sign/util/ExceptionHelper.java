/*
 * Joins a message with the localized messages down a throwable's cause chain, each followed by ":
 * ", e.g. "A: B: "; the chain stops at the first null message.
 */
package de.is2.sign.util;

public class ExceptionHelper {
	
	public static String chainmessage(String message, Throwable e) {
		
		String chainmessage = "";
		
		if (e != null && e.getCause() != e) {
			if (e.getLocalizedMessage() != null) {
				chainmessage = chainmessage(e.getLocalizedMessage(), e.getCause());
			}
		}
		
		return message + ": " + chainmessage;
		
	}
}
