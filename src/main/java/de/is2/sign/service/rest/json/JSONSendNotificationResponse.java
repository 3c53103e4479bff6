/*
 * Adds no fields, so the outcome of sending shows only in the inherited error code and message.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ergebnis des Versendens einer Benachrichtigung an die Gegenstelle.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONSendNotificationResponse extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

}
