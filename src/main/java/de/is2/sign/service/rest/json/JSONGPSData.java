/*
 * Latitude and longitude as boxed Doubles, so either can be null when no position is known.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * GPS-Position (Gegenstueck zu GPSData).
 */
@Data
public class JSONGPSData implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Breitengrad")
	private Double latitude;

	@DocumentedType("Längengrad")
	private Double longitude;

}
