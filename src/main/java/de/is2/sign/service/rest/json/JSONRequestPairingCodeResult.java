/*
 * Extends the basic result with a pairing code, its lifetime in milliseconds and two flags telling
 * whether the code went out by e-mail or by SMS.
 */
package de.is2.sign.service.rest.json;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * REST-Objekt, das Informationen zu einem Pairing-Code beinhaltet.
 * 
 */
@EqualsAndHashCode(callSuper=true)
@Data
public class JSONRequestPairingCodeResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType(value = "Pairing Code.")
	private String code;

	@DocumentedType(value = "Pairing Code lifetime in milliseconds")
	private Long lifetime;

	/**
	 * Primitive booleans default to false when nothing sets them.
	 */
	@DocumentedType(value = "Ob Pairing Code über E-Mail versendet wurde")
	private boolean isSendApplosMail;

	@DocumentedType(value = "Ob Pairing Code über SMS versendet wurde")
	private boolean isSendApplosSms;
}
