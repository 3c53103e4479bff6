/*
 * Response to a pairing request. It adds the pairing token, the user ID and the no-sign flag to
 * JSONBasicResult. callSuper=true makes equals and hashCode include the inherited fields as well.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.NotEmpty;

@EqualsAndHashCode(callSuper=true)
@Data
public class JSONMobilePairingResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Pairing Token für zukünftige Anmeldungen")
	private String pairingToken;
	
	@NotEmpty
	@DocumentedType("UserID für zukünftige Anmeldungen")
	private String userID;
	
	/**
	 * NON_NULL leaves this key out of the JSON when the flag was never set.
	 */
	@DocumentedType("Wird ohne anschließender Signatur gepaired?")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean isNoSign;

}
