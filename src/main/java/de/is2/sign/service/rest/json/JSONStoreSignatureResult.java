/*
 * Result returning the id under which a signature was stored, beside the inherited error fields.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONStoreSignatureResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("ID der gespeicherten Signatur")
	private String signid;

}
