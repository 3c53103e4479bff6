/*
 * Represents the outcome of one system check as a node in a tree. The constructors fix the node's
 * own status and build its message. Sub-checks are added through the live list that the Lombok
 * getter returns, and getStatus folds the children's statuses into the node's own. No constructor
 * fills the error code or the stack trace; they are set through the Lombok setters.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 
 * Speichert die Details für einen System-Status, kann Hierarchien bilden
 */
@Data
@DocumentedType(value = "Ergebnis eines einzelnen Checks")
public class JSONSingleSystemCheckResult implements Serializable, JSONResult {

  private static final long serialVersionUID = 1L;

  private final List<JSONSingleSystemCheckResult> subChecks = new ArrayList<JSONSingleSystemCheckResult>();
  private final CheckStatus ok;

  @DocumentedType(value = "Fehlercode 0=OK")
  @NotNull
  private Integer error;

  @DocumentedType(value = "Fehlermeldung falls error!=0")
  private String message;

  @DocumentedType(value = "Stack Trace falls Exceptions aufgetreten sind")
  private String trace;

  /**
   * Takes the message and status of a CheckResult without an exception, so no cause suffix is
   * added.
   */
  public JSONSingleSystemCheckResult(CheckResult result) {
    this(result.getMessage(), null, result.getStatus());
  }

  public JSONSingleSystemCheckResult(String message, Throwable exception,
      CheckStatus ok) {
    this.ok = ok;
    // Appends every cause in the chain. For example, message "Check" with exception e caused by c
    // gives "Check<br/>Ursache: <e message><br/>Ursache: <c message>". A null exception leaves the
    // message unchanged, and a null message becomes the text "null".
    StringBuilder expmsg = new StringBuilder();
    Throwable cause = exception;
    while (cause != null) {
      expmsg.append("<br/>Ursache: ");
      expmsg.append(cause.getLocalizedMessage());
      // Stops when getCause is null, and also when a throwable reports itself as its own cause,
      // which would otherwise loop forever.
      cause = (cause != cause.getCause()) ? cause.getCause() : null;
    }
    this.message = message + expmsg.toString();
  }

  public JSONSingleSystemCheckResult(String message, Throwable exception,
      boolean ok) {
    this(message, exception, ok ? CheckStatus.OK : CheckStatus.FAIL);
  }

  /**
   * Geht die Sub-Checks durch und setzt im Fehlerfall den fehlerhaften
   * Status
   *
   * @return den Status, als Enum
   */
  public CheckStatus getStatus() {
    // Only an OK node looks at its children, so a node built as WARN stays WARN even if a
    // sub-check fails. Children are evaluated recursively. For example, own status OK with subs
    // [WARN, FAIL] becomes WARN, then FAIL, and the loop stops. ok must be non-null, or equals
    // throws.
    CheckStatus s = ok;
    if (s.equals(CheckStatus.OK)) {
      for (JSONSingleSystemCheckResult sub : subChecks) {
        if (sub.getStatus().equals(CheckStatus.FAIL)) {
          s = CheckStatus.FAIL;
          break;
        } else if (sub.getStatus().equals(CheckStatus.WARN)) {
          if (s.equals(CheckStatus.OK)) {
            s = CheckStatus.WARN;
          }
        }
      }
    }
    return s;
  }

}
