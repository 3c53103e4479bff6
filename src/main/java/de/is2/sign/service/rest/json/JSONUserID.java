/*
 * Result carrying the user id of the session's owner beside the inherited error fields.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONUserID extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("User-ID des Besitzers der Session")
	private String userID;

}
