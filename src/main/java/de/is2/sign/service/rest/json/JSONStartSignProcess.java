/*
 * Request body for starting a signing process; Lombok @Data supplies the accessors and value
 * methods, and the constraints take effect only when a Bean Validation validator checks the
 * object.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONStartSignProcess implements Serializable {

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

	/**
	 * Optional, unlike the session, client type and document ids.
	 */
	@DocumentedType("Signatur-ID")
	private String signatureid;
	
	private JSONPagePosition position;

}
