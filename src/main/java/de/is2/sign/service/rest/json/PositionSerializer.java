/*
 * Jackson serializer that writes Double position values rounded to five decimal places.
 */
package de.is2.sign.service.rest.json;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Schreibt eine Positionsangabe (Anteil der Seite, 0-1) auf 5 Nachkommastellen gerundet, so dass
 * z.B. aus float umgerechnete Werte wie 0.10000000149011612 als 0.1 ausgegeben werden.
 */
public class PositionSerializer extends JsonSerializer<Double> {

	private static final double FACTOR = 100000.0;

	@Override
	public void serialize(Double value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// Scales by 100000, rounds to a long and divides back: 0.10000000149011612 becomes
		// 10000.000149, rounds to 10000, and is written as 0.1.
		gen.writeNumber(Math.round(value * FACTOR) / FACTOR);
	}

}
