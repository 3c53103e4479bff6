/*
 * Holds measured figures for stored signatures: sampling rate, stroke length, speed, number of pen
 * lifts and duration in milliseconds. All use wrapper types, so each may be left null.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 *
 * Informationen zu den gespeicherten Signaturen
 *
 */
@Data
public class JSONSignatureInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @DocumentedType("Samplingrate in s")
    private Double samplesPerSecond;
    @DocumentedType("Signaturlänge")
    private Double distanceTraveled;
    @DocumentedType("Geschwindigkeit")
    private Double metersPerSecond;
    @DocumentedType("Anzahl der Absetzungen")
    private Integer numberOfInterruptions;
    @DocumentedType("Zeit in ms")
    private Integer time;

}
