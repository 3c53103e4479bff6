/*
 * Describes where an element sits on a PDF page and how large it is, as fractions of the page,
 * together with the zero-based page number and an optional form-field reference; Lombok generates
 * the accessors, and each coordinate is written to JSON through PositionSerializer.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
@DocumentedType(value = "Positionsangabe innerhalb eines Dokuments")
public class JSONPagePosition implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType(value = "Entfernung der linken oberen Kante von der linken Blattkante(0-1)")
	@JsonSerialize(using=PositionSerializer.class)
	private Double x0;

	@DocumentedType(value = "Entfernnung der linken oberen Kante von der oberen Blattkante(0-1)")
	@JsonSerialize(using=PositionSerializer.class)
	private Double y0;

	@DocumentedType(value = "Breite des Elements(0-1)")
	@JsonSerialize(using=PositionSerializer.class)
	private Double w;

	@DocumentedType(value = "Hoehe des Elements(0-1)")
	@JsonSerialize(using=PositionSerializer.class)
	private Double h;

	@NotNull
	@DocumentedType(value = "Seite des Elements im PDF-Dokument. Erste Seite ist 0.")
	private Integer page;

    @DocumentedType(value = "Referenz auf ein (BiPRO-)Formularfeld innerhalb der PDF-Datei")
    private String fieldref;
}
