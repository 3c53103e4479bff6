/*
 * Describes one setting: its key, group tag, default value and description; JSONGUIPorpertiesList
 * returns a list of these.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Eine Einstellung der Gruppe "User-Interface".
 */
@Data
public class JSONGuiPropertiesResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Schlüssel der Einstellung")
	private String key;

	@DocumentedType("Gruppe der Einstellung")
	private String tag;

	@DocumentedType("Standardwert")
	private String defaultValue;

	@DocumentedType("Beschreibung")
	private String description;

}
