/*
 * Reports signing progress as four counters: how many signatures can be given and how many are
 * done, and how many are required and how many of those required ones are done. Lombok @Data
 * generates the accessors, and the primitive ints start at 0.
 */
package de.is2.sign.service.rest.json;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Übergibt Informationen über die noch ausstehenden Signaturen
 */
@Data
public class JSONSignatureStatus {

  @NotNull
  @DocumentedType(value = "Wie viele Signaturen geleistet werden können.")
  private int numSignatures;

  @NotNull
  @DocumentedType(value = "Wie viele Signaturen bereits geleistet wurden.")
  private int numSignaturesDone;

  @NotNull
  @DocumentedType(value = "Wie viele Signaturen geleistet werden müssen.")
  private int numSignaturesNeeded;

  @NotNull
  @DocumentedType(value = "Wie viele Signaturen bereits geleistet wurden (es werden nur solche Signaturen gezählt, die geleistet werden müssen).")
  private int numSignaturesNeededDone;

}
