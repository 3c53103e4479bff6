/*
 * Result carrying the id of the loaded session in addition to the inherited error code, message
 * and trace.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONSessionResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Session-ID der geladenen Session")
	private String sessionid;

}
