/*
 * Describes one available system check: its display name, the id that ends the /systemcheck/ path,
 * and an optional parameter.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONSystemCheckItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Anzeigename des Checks")
	private String displayName;

	@DocumentedType("ID des Checks (Endung von /systemcheck/...)")
	private String id;

	@DocumentedType("Optionaler Parameter des Checks")
	private String param;

}
