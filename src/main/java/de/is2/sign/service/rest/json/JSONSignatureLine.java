/*
 * Carries one segment of a handwritten signature stroke, from a start point to an end point, with
 * its time in milliseconds and an optional pressure; Lombok @Data generates the accessors, equals,
 * hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Kapselt die direkte Signatur
 */
@Data
public class JSONSignatureLine implements Serializable {

  private static final long serialVersionUID = 1L;

  @NotNull
  @DocumentedType(value = "Start x")
  private long lx;

  @NotNull
  @DocumentedType(value = "Start y")
  private long ly;

  @NotNull
  @DocumentedType(value = "Ende x")
  private long mx;

  @NotNull
  @DocumentedType(value = "Ende y")
  private long my;

  @NotNull
  @DocumentedType(value = "Zeitpunkt in ms")
  private long t;

  @DocumentedType(value = "Andruckstärke")
  private long pressure;

}
