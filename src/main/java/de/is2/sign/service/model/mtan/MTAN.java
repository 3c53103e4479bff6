/*
 * Immutable record of one issued code with its session, document, recipient, expiry and sent/used
 * dates; Lombok adds getters, value equality and an all-args constructor in field order.
 */
package de.is2.sign.service.model.mtan;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class MTAN {

  private final String code;
  private final String fieldid;
  private final String sessionID;
  private final String docID;
  private final Long validUntil;
  private final Date dateSent;
  private final Date dateUsed;
  private final String recipient;

}
