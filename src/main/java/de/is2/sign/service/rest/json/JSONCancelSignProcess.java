/*
 * Request body for cancelling a signing step, with Bean Validation constraints on the session,
 * client type and document fields.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONCancelSignProcess implements Serializable {
	
	private static final long serialVersionUID = 9023468802797139133L;
	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;
	@NotEmpty
	private String clienttype;
	@NotEmpty
	@DocumentedType("Dokument-ID")
	private String docid;
	@NotNull
	private boolean smartphoneregistered;
	@DocumentedType("Signatur-ID")
	private String signatureid;
	private JSONPagePosition position;
	/**
	 * A boxed Boolean, so the caller may leave it out (null) as well as send true or false.
	 */
	private Boolean dontsendbacktopc;

}
