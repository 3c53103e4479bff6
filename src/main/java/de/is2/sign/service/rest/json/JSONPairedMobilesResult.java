/*
 * Extends the basic result with the list of paired mobile devices; equals and hashCode also
 * compare the inherited result fields.
 */
package de.is2.sign.service.rest.json;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * REST-Objekt, das eine Liste von gepairden Mobiletelefone enthält.
 * 
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class JSONPairedMobilesResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@NotNull
	@DocumentedType(value = "Liste der Geräte")
	private Collection<JSONPairedMobileResult> mobiles = new ArrayList<JSONPairedMobileResult>();
}
