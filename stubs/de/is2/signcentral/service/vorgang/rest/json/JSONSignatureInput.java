// Stands in for the accounting server's API type JSONSignatureInput (that server's code is not available).
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class JSONSignatureInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private double distanceTraveled;
	private double durationInMS;
	private double samplesPerSecond;
	private double numberOfInterruptions;
	private double metersPerSecond;
	private Date time;
	private JSONClientInput clientInfo;
}
