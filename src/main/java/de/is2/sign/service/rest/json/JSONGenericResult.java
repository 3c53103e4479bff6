/*
 * Result whose payload is a free-form map from names to arbitrary values, next to the inherited
 * error fields.
 */
package de.is2.sign.service.rest.json;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONGenericResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Ergebnis als Schlüssel/Wert-Paare")
	private Map<String, Object> result;

}
