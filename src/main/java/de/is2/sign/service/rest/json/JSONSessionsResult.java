/*
 * Result listing sessions as JSONSessionInfoResult entries together with the user's full name,
 * beside the inherited error fields.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONSessionsResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Liste der Sessions")
	private List<JSONSessionInfoResult> sessions;

	@DocumentedType("Voller Name des Users")
	private String fullName;

}
