/*
 * Holds optional details about the client: a GPS location plus browser and screen dimensions.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Model class optionaler Informationen über den Client.
 *
 */
@Data
public class JSONClientInfo implements Serializable {
    private static final long serialVersionUID = 7726932918355946586L;
    private JSONGPSData location;
    /**
     * Integer wrappers let each size stay null when the client does not report it.
     */
    private Integer browserWidth;
    private Integer browserHeight;
    private Integer screenWidth;
    private Integer screenHeight;

}
