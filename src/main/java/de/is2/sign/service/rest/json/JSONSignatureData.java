/*
 * Input payload for a new signature: the required stroke lines, plus an optional location and
 * optional baseline and client details.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 *
 * Input-JSON-Daten bei neuer Signatur
 *
 */
@Data
public class JSONSignatureData implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    @DocumentedType("Linienzuege der Signatur")
    private Collection<JSONSignatureLine> lines;
    @DocumentedType("GPS-Location an der diese Signautr erzeugt wurde. Optional.")
    private JSONGPSData location;
    @DocumentedType("Grundlinienreferenz der Signatur. Derzeit nicht verwendet.")
    private Integer baseline;
    @DocumentedType("Platform des Clients. Browser, OS, etc.")
    private String clientplatform;
    @DocumentedType("Zeitstempel des Clients.")
    private String clienttimestamp;
    @DocumentedType("ID des Clients")
    private String clientid;

    /**
     * Replaces the Lombok toString so it prints only the location and the number of lines, never
     * the stroke data. A null location prints empty and null lines print 0, so three lines without
     * a location give "loc:data:3".
     */
    @Override
    public String toString() {
        return "loc:" + (location != null ? location.toString() : "") + "data:" + (lines != null ? lines.size() : 0);
    }


}
