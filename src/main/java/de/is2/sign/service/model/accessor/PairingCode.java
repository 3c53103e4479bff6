/*
 * Holds one pairing code with its user and session; Lombok generates getters, setters for the
 * non-final fields only, equals, hashCode and toString.
 */
package de.is2.sign.service.model.accessor;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PairingCode {
  private final String code;
  private final String userID;
  private final String sessionID;
  /**
   * Left null by the constructor, so it is only set through its setter.
   */
  private Long validUntil;
  private final boolean isKundenCode;
  private boolean isSendApplosMail;
  private boolean isSendApplosSms;
  private final boolean isNoSign;

  /**
   * Maps the parameters to property names for bean-aware tools; validUntil and both send flags are
   * not included.
   */
  @ConstructorProperties({"code", "userID", "sessionID", "isKundenCode", "isNoSign"})
  public PairingCode(String code, String userID, String sessionID, boolean isKundenCode,
      boolean isNoSign) {
    this.code = code;
    this.userID = userID;
    this.sessionID = sessionID;
    this.isKundenCode = isKundenCode;
    this.isNoSign = isNoSign;
  }
}
