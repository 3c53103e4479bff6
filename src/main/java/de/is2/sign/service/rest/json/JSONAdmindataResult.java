/*
 * Generic wrapper that carries the application's configuration data of any type T in its single
 * field appData.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Umschlag fuer die Konfigurationsdaten der Anwendung (Admin-Bereich).
 */
@Data
public class JSONAdmindataResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Konfigurationsdaten der Anwendung")
	private T appData;

}
