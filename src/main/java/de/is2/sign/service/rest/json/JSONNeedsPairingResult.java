/*
 * Result that states whether pairing is still needed, together with the list of paired devices, on
 * top of JSONBasicResult.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.NotEmpty;

@EqualsAndHashCode(callSuper=true)
@Data
public class JSONNeedsPairingResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@DocumentedType("Pairing nötig?")
	private boolean needsPairing;
	
	/**
	 * May be null when not set; nothing here creates an empty list by default.
	 */
	@DocumentedType("Gepaarte Geräte")
	private List<JSONPairedDeviceInfo> pairedDevices;

}
