/*
 * Holds summary statistics of one signature capture as an embeddable value; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package de.is2.sign.model.signature;

import javax.persistence.Embeddable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
public class SignatureInfo {
    private Double samplesPerSecond;
    private Double distanceTraveled;
    private Double metersPerSecond;
    private Integer numberOfInterruptions;
    private Integer time;

    /**
     * Takes primitives, so every field is non-null when built this way, while the no-arg
     * constructor leaves all five null.
     */
    public SignatureInfo(double samplesPerSecond, double distanceTraveled, double metersPerSecond,
            int numberOfInterruptions, int time) {
        this.samplesPerSecond = samplesPerSecond;
        this.distanceTraveled = distanceTraveled;
        this.metersPerSecond = metersPerSecond;
        this.numberOfInterruptions = numberOfInterruptions;
        this.time = time;
    }
}
