// Stands in for the accounting server's API type JSONLocationInput (that server's code is not available).
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Filled by Dozer from GPSData / JSONGPSData (same property names).
 */
@Data
public class JSONLocationInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double latitude;
	private Double longitude;
}
