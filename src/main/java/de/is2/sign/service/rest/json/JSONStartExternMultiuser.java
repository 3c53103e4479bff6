/*
 * Wraps several single-recipient start requests in one request body, with one JSONStartExtern per
 * recipient.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Kapselt die Informationen für mehrere Anfragen
 * (Liste von JSONStartExtern)
 */
@Data
public class JSONStartExternMultiuser implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotEmpty(message = "Die Liste darf nicht leer sein.")
	@DocumentedType(value = "Liste der Empfänger")
	private List<JSONStartExtern> externUsers;

}
