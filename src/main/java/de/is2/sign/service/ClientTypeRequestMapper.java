/*
 * Maps a request to a CLIENTPLATFORM by case-insensitive substring tests on the trimmed User-Agent
 * header, in a fixed order where the first match wins; a missing request, a blank header or no
 * match gives UNBEKANNT.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.CLIENTPLATFORM;

import javax.servlet.http.HttpServletRequest;

/**
 * Analyse eines Request Objectes. Bestimmen, welches Client eine Anfrage
 * gesendet hat.
 * 
 */
@org.springframework.stereotype.Component
@org.springframework.context.annotation.Scope("singleton")
public class ClientTypeRequestMapper {

	/**
	 * Wir ermitteln jetzt anhand des User-Agent String die Art des Client
	 * Devices.
	 * 
	 * 
	 * */
	public CLIENTPLATFORM map(HttpServletRequest request) {
		String agent = request != null ? request.getHeader("User-Agent") : null;
		
		if (agent == null || agent.trim().length() == 0) {
			return CLIENTPLATFORM.UNBEKANNT;
		}

		agent = agent.trim().toLowerCase();

		// Order settles overlaps: an agent containing both "windows" and "android" yields PC,
		// because the Windows test runs first.
		if (agent.indexOf("windows") >= 0) {
			// is an windows machine
			return CLIENTPLATFORM.PC;
		}else if (agent.indexOf("macintosh") >= 0) {
			// is an apple machine
			return CLIENTPLATFORM.PC;
		} else if (agent.indexOf("ipad") >= 0) {
			// is an ipad device
			return CLIENTPLATFORM.IPAD;
		} else if (agent.indexOf("android") >= 0) {
			// An Android agent without "mobile" is treated as a tablet.
			if (agent.indexOf("mobile") >= 0) {
				// is an mobile android device
				return CLIENTPLATFORM.ANDROID_MOBILE;
			} else {
				// is an android tablet device
				return CLIENTPLATFORM.ANDROID_TABLET;
			}
		}

		return CLIENTPLATFORM.UNBEKANNT;
	}
}
