/*
 * Adds no fields to JSONBasicResult, so an error response carries only the code, message and
 * trace.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Fehlerantwort, die bei einer Exception an den Client geschrieben wird.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JSONExceptionResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

}
