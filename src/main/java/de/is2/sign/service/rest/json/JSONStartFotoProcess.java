/*
 * Request body for starting a photo process, with accessors, equals, hashCode and toString
 * generated by Lombok's @Data.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class JSONStartFotoProcess implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Session-ID")
	private String sessionid;		

	@NotEmpty
	private String clienttype;

	/**
	 * No constraint is set, so the document may be null or empty.
	 */
	private String document;

	@NotNull
	private boolean smartphoneregistered;

}
