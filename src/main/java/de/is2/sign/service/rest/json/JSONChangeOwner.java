/*
 * Request body naming a session and the user id of its new owner; under Bean Validation both must
 * be non-null and non-empty.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONChangeOwner implements Serializable {

	private static final long serialVersionUID = 1L;
	@NotEmpty
	@DocumentedType("Die Session-ID der zu ändernden Session")
	private String sessionid;
	@NotEmpty
	@DocumentedType("Die Benutzer-ID des neuen Besitzers")
	private String newowner;
}
