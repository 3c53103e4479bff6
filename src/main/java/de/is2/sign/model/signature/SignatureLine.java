/*
 * Stores one captured stroke entry as its own JPA entity, also bound to XML as unterschriftsdaten,
 * with Lombok-generated accessors, equals, hashCode and toString.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "unterschriftsdaten")
@Entity
@Data
@NoArgsConstructor
public class SignatureLine implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long dbid;

    /**
     * All six values are primitive longs, so a line built with the no-arg constructor holds 0 in
     * each rather than null.
     */
    private long lx;
    private long ly;
    private long mx;
    private long my;

    private long t;
    private long pressure;

    /**
     * Runs the no-arg constructor first and then sets all six values; SignatureData.clean() later
     * sets t and pressure back to 0.
     */
    public SignatureLine(long lx, long ly, long mx, long my, long t, long pressure) {
        this();
        this.lx = lx;
        this.ly = ly;
        this.mx = mx;
        this.my = my;
        this.t = t;
        this.pressure = pressure;
    }
}
