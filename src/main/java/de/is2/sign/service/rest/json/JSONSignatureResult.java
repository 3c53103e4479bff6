/*
 * Result carrying one signature id alongside the inherited error code, message and trace.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONSignatureResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Signatur-ID")
	private String signatureid;

}
