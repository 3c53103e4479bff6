/*
 * Contract for checking a session configuration map: an implementation returns the validated map
 * or rejects it with a ValidationException.
 */
package de.is2.sign.service;

import java.util.Map;

public interface IConfigureSessionValidator {

	/**
	 * Ueberpruefe die Gueltigkeit einer Konfiguration.
	 * 
	 * @param configuration
	 *            Konfiguration als Map, die validiert werden soll
	 * @return validierte Konfiguration, wenn alles gut ist. Ansonsten wird eine
	 *         Exception geworfen.
	 * @throws ValidationException
	 *             Wenn die Konfiguration nicht valide ist
	 */
	public Map<String, Object> validate(Map<String, Object> configuration)
			throws ValidationException;

}
