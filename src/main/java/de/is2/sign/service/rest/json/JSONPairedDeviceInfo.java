/*
 * Name of a paired device and whether it uses the app; because the two-argument constructor is
 * declared, Lombok adds no other, so no no-argument constructor exists.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONPairedDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Name des Geräts")
	private String deviceName;

	@DocumentedType("Gerät nutzt die App")
	private Boolean applos;

	public JSONPairedDeviceInfo(String deviceName, Boolean applos) {
		this.deviceName = deviceName;
		this.applos = applos;
	}

}
