// Stands in for the accounting server's API type JSONClientInput (that server's code is not available).
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONClientInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userAgent;
	private String clientPlatform;
	private String ipAddress;
	private String referer;
	// present from the start: the mapper fills it in place from the GPS data
	private JSONLocationInput location = new JSONLocationInput();
}
