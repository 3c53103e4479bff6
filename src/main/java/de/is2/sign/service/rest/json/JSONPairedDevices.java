/*
 * Result carrying the list of paired devices, each a JSONPairedDeviceInfo, next to the inherited
 * error fields.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONPairedDevices extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Gepaarte Geräte")
	private List<JSONPairedDeviceInfo> devices;

}
