/*
 * Lombok-generated accessors hold the results of one signature analysis, all defaulting to zero.
 */
package de.is2.sign.engine;

import lombok.Data;

@Data
public class SignatureAnalyzerInfo {

	private double samplesPerSecond = 0;
	private double distanceTraveled = 0;
	private double metersPerSecond = 0;
	private double numberOfInterruptions = 0;
	private double time = 0;

}
