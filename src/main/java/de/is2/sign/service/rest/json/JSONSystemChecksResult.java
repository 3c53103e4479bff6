/*
 * Result listing the available system checks.
 */
package de.is2.sign.service.rest.json;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONSystemChecksResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so a fresh result serialises as [] rather than null and entries can
	 * be added at once.
	 */
	@DocumentedType("Verfügbare System-Checks")
	private List<JSONSystemCheckItemInfo> checkitems = new ArrayList<JSONSystemCheckItemInfo>();

}
