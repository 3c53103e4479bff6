/*
 * Embeddable pair of latitude and longitude that is also bound to XML as the element 'location'.
 * Lombok generates accessors, equals and hashCode, and either value may be null.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Embeddable
@Data
@XmlRootElement(name = "location")
public class GPSData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Double latitude;
    private Double longitude;
}
