/*
 * Holds the aspect ratio of one page together with the number of that page, with Lombok-generated
 * accessors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONPageRatio implements Serializable{
    private static final long serialVersionUID = 1L;
    
	@DocumentedType(value = "Seitenverhältnis der Seite")
	private float ratio;
	@DocumentedType(value = "Die Seite für die Daten sind")
	private int page;

}
