/*
 * Carries all application texts for the client's language as a map from message key to text.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class JSONSpringMessages implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Alle Texte der Anwendung für die Sprache des Clients")
	private Map<String, String> messages;

}
