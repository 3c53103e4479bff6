/*
 * Carries the status of a signing session back to a REST client as a serializable bean: how many
 * signatures are done, how many signature fields exist (in total, optional and mandatory), a
 * completion flag, an error code with message and trace, and collections describing what was
 * handed over. The class has no logic beyond field access. Callers fill it through the setters and
 * read it through the getters, which return the stored collections themselves, so adding to a
 * returned collection changes this instance. equals, hashCode and toString each read every field
 * through its getter, and canEqual keeps equals symmetric when a subclass overrides it.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.validation.constraints.NotNull;

public class JSONSessionStatusResult implements Serializable,
    JSONResult {

  /**
   * Fixed at 1, so the serialized form is treated as compatible until this value is changed on
   * purpose after a field change that should break compatibility.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Only the caller sets this flag; nothing here ties it to the counters, so it can be false even
   * when numberOfSignatures equals numberOfSignaturesFields.
   */
  @DocumentedType(
    value = "Wurde der Prozess vollständig und erfolgreich abgeschlossen? I.e. alles unterschrieben und gelesen und dann Klick auf Beenden. Wird über 'lieber auf Papier lesen' gegangen oder abgebrochen so steht hier false.")
  private boolean sucessfullyCompleted;

  @DocumentedType(value = "Anzahl bereits geleisteter Unterschriften über alle Dokumente")
  private int numberOfSignatures;

  @DocumentedType(value = "Fehlercode 0=OK")
  @NotNull
  private Integer error;

  /**
   * Stays null until set; equals and hashCode treat two null messages as equal and hash them as 0.
   */
  @DocumentedType(value = "Fehlermeldung falls error!=0")
  private String message;

  /**
   * The four deprecated string collections start as empty HashSets, so duplicate addresses or IDs
   * collapse to one entry and iteration order is undefined. A setter can replace them with any
   * Collection, including null.
   */
  @Deprecated
  @DocumentedType(value = "Liste der E-Mails an die die unterschriebenen Unterlagen versendet wurden.", since = "2.0.0")
  private Collection<String> emails_abgeschlossen = new HashSet<String>();

  @Deprecated
  @DocumentedType(value = "Liste der E-Mails an die die Originalunterlagen versendet wurden.", since = "2.0.0")
  private Collection<String> emails_ausgehaendigt = new HashSet<String>();

  @Deprecated
  @DocumentedType(
      value = "Liste der unterschriebenen Unterlagen die ausgehändigt wurden. Es werden hier jeweils die Dokumenten-IDs zurückgeliefert.",
      since = "2.0.0")
  private Collection<String> docs_abgeschlossen = new HashSet<String>();

  @Deprecated
  @DocumentedType(
      value = "Liste der Original Unterlagen die ausgehändigt wurden. Es werden hier jeweils die Dokumenten-IDs zurückgeliefert.",
      since = "2.0.0")
  private Collection<String> docs_ausgehaendigt = new HashSet<String>();

  /**
   * As a HashSet, this drops entries that are equal under JSONAushaendigungResult's own equals and
   * hashCode, so two hand-overs that compare equal appear only once.
   */
  @DocumentedType(value = "Summe der Aushändigungen mit Zusatzinformationen.")
  private Collection<JSONAushaendigungResult> aushaendigungen = new HashSet<JSONAushaendigungResult>();

  @DocumentedType(value = "Stack Trace falls Exceptions aufgetreten sind")
  private String trace;

  /**
   * The getter returns this same mutable Date object, so changing the returned value changes this
   * instance and its hash.
   */
  @Deprecated
  @DocumentedType(value = "In dem Fall, dass der Vorgang das Aushändigen von Pflichtdokumenten erfordert und die Aushändigung bestätigt werden muss, kommt hier ein Zeitstempel zurück, ansonsten null.")
  private Date aushaendigen_bestaetigt_timestamp;

  /**
   * The class does not check that this count equals the optional plus mandatory field counts (for
   * example 2 optional and 3 mandatory give 5); the sender must keep the counters consistent.
   */
  @DocumentedType(value = "Anzahl aller Unterschriftsfelder (optinal und pflicht) über alle Dokumente")
  private int numberOfSignaturesFields;

  @DocumentedType(
      value = "Anzahl aller bereits signierten optionalen Unterschriftsfelder (über alle Dokumente)",
      since = "3.1.2")
  private int numberOfOptionalSignatures;

  @DocumentedType(value = "Anzahl aller optionalen Unterschriftsfelder aller Dokumente",
      since = "3.1.2")
  private int numberOfOptionalSignatureFields;

  @DocumentedType(value = "Anzahl aller bereits signierten pflicht Unterschriftsfelder aller Dokumente",
      since = "3.1.2")
  private int numberOfMandatorySignatures;

  @DocumentedType(value = "Anzahl aller pflicht Unterschriftsfelder aller Dokumente", since = "3.1.2")
  private int numberOfMandatorySignatureFields;

  /**
   * Unlike the HashSets, this ArrayList keeps order and duplicates, so two results are equal only
   * if their field statuses appear in the same order.
   */
  @DocumentedType(value = "Liste mit Statusinformationen zu allen Unterschriftsfeldern", since = "3.1.2")
  private List<JSONSignatureFieldStatus> signaturFieldsStatusList = new ArrayList<>();

  public boolean isSucessfullyCompleted() {
    return sucessfullyCompleted;
  }

  public int getNumberOfSignatures() {
    return numberOfSignatures;
  }

  public Integer getError() {
    return error;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Like every collection getter here, this returns the stored reference, not a copy; callers that
   * only read it should not modify it.
   */
  @Deprecated
  public Collection<String> getEmails_abgeschlossen() {
    return emails_abgeschlossen;
  }

  @Deprecated
  public Collection<String> getEmails_ausgehaendigt() {
    return emails_ausgehaendigt;
  }

  @Deprecated
  public Collection<String> getDocs_abgeschlossen() {
    return docs_abgeschlossen;
  }

  @Deprecated
  public Collection<String> getDocs_ausgehaendigt() {
    return docs_ausgehaendigt;
  }

  public Collection<JSONAushaendigungResult> getAushaendigungen() {
    return aushaendigungen;
  }

  public int getNumberOfSignaturesFields() {
    return numberOfSignaturesFields;
  }

  public int getNumberOfOptionalSignatures() {
    return numberOfOptionalSignatures;
  }

  public int getNumberOfOptionalSignatureFields() {
    return numberOfOptionalSignatureFields;
  }

  public int getNumberOfMandatorySignatures() {
    return numberOfMandatorySignatures;
  }

  public int getNumberOfMandatorySignatureFields() {
    return numberOfMandatorySignatureFields;
  }

  public List<JSONSignatureFieldStatus> getSignaturFieldsStatusList() {
    return signaturFieldsStatusList;
  }

  public void setSucessfullyCompleted(boolean sucessfullyCompleted) {
    this.sucessfullyCompleted = sucessfullyCompleted;
  }

  public void setNumberOfSignatures(int numberOfSignatures) {
    this.numberOfSignatures = numberOfSignatures;
  }

  public void setError(Integer error) {
    this.error = error;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Like every collection setter here, this keeps the passed collection as given, so later changes
   * the caller makes to it show up in this instance.
   */
  @Deprecated
  public void setEmails_abgeschlossen(Collection<String> emails_abgeschlossen) {
    this.emails_abgeschlossen = emails_abgeschlossen;
  }

  @Deprecated
  public void setEmails_ausgehaendigt(Collection<String> emails_ausgehaendigt) {
    this.emails_ausgehaendigt = emails_ausgehaendigt;
  }

  @Deprecated
  public void setDocs_abgeschlossen(Collection<String> docs_abgeschlossen) {
    this.docs_abgeschlossen = docs_abgeschlossen;
  }

  @Deprecated
  public void setDocs_ausgehaendigt(Collection<String> docs_ausgehaendigt) {
    this.docs_ausgehaendigt = docs_ausgehaendigt;
  }

  public void setAushaendigungen(Collection<JSONAushaendigungResult> aushaendigungen) {
    this.aushaendigungen = aushaendigungen;
  }

  public void setNumberOfSignaturesFields(int numberOfSignaturesFields) {
    this.numberOfSignaturesFields = numberOfSignaturesFields;
  }

  public void setNumberOfOptionalSignatures(int numberOfOptionalSignatures) {
    this.numberOfOptionalSignatures = numberOfOptionalSignatures;
  }

  public void setNumberOfOptionalSignatureFields(int numberOfOptionalSignatureFields) {
    this.numberOfOptionalSignatureFields = numberOfOptionalSignatureFields;
  }

  public void setNumberOfMandatorySignatures(int numberOfMandatorySignatures) {
    this.numberOfMandatorySignatures = numberOfMandatorySignatures;
  }

  public void setNumberOfMandatorySignatureFields(int numberOfMandatorySignatureFields) {
    this.numberOfMandatorySignatureFields = numberOfMandatorySignatureFields;
  }

  public void setSignaturFieldsStatusList(List<JSONSignatureFieldStatus> signaturFieldsStatusList) {
    this.signaturFieldsStatusList = signaturFieldsStatusList;
  }

  /**
   * Compares fields in declaration order and returns false at the first difference. Primitive
   * counters and the flag use !=, and object fields use a null-safe equals.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof JSONSessionStatusResult)) {
      return false;
    }
    JSONSessionStatusResult other = (JSONSessionStatusResult) o;
    // Asking the other object's canEqual with this object lets a subclass that overrides canEqual
    // refuse equality with a plain JSONSessionStatusResult, so a.equals(b) and b.equals(a) give
    // the same answer.
    if (!other.canEqual((Object) this)) {
      return false;
    }
    if (this.isSucessfullyCompleted() != other.isSucessfullyCompleted()) {
      return false;
    }
    if (this.getNumberOfSignatures() != other.getNumberOfSignatures()) {
      return false;
    }
    Object this$error = this.getError();
    Object other$error = other.getError();
    // Null-safe check: two nulls are equal, one null and one value are not, and otherwise the
    // value's own equals decides.
    if (this$error == null ? other$error != null : !this$error.equals(other$error)) {
      return false;
    }
    Object this$message = this.getMessage();
    Object other$message = other.getMessage();
    if (this$message == null ? other$message != null : !this$message.equals(other$message)) {
      return false;
    }
    Object this$emails_abgeschlossen = this.getEmails_abgeschlossen();
    Object other$emails_abgeschlossen = other.getEmails_abgeschlossen();
    // With the default HashSets this is set equality, so insertion order does not matter. A setter
    // that installs a List instead makes order count, and a List never equals a Set.
    if (this$emails_abgeschlossen == null ? other$emails_abgeschlossen != null
        : !this$emails_abgeschlossen.equals(other$emails_abgeschlossen)) {
      return false;
    }
    Object this$emails_ausgehaendigt = this.getEmails_ausgehaendigt();
    Object other$emails_ausgehaendigt = other.getEmails_ausgehaendigt();
    if (this$emails_ausgehaendigt == null ? other$emails_ausgehaendigt != null
        : !this$emails_ausgehaendigt.equals(other$emails_ausgehaendigt)) {
      return false;
    }
    Object this$docs_abgeschlossen = this.getDocs_abgeschlossen();
    Object other$docs_abgeschlossen = other.getDocs_abgeschlossen();
    if (this$docs_abgeschlossen == null ? other$docs_abgeschlossen != null
        : !this$docs_abgeschlossen.equals(other$docs_abgeschlossen)) {
      return false;
    }
    Object this$docs_ausgehaendigt = this.getDocs_ausgehaendigt();
    Object other$docs_ausgehaendigt = other.getDocs_ausgehaendigt();
    if (this$docs_ausgehaendigt == null ? other$docs_ausgehaendigt != null
        : !this$docs_ausgehaendigt.equals(other$docs_ausgehaendigt)) {
      return false;
    }
    Object this$aushaendigungen = this.getAushaendigungen();
    Object other$aushaendigungen = other.getAushaendigungen();
    if (this$aushaendigungen == null ? other$aushaendigungen != null
        : !this$aushaendigungen.equals(other$aushaendigungen)) {
      return false;
    }
    Object this$trace = this.getTrace();
    Object other$trace = other.getTrace();
    if (this$trace == null ? other$trace != null : !this$trace.equals(other$trace)) {
      return false;
    }
    Object this$aushaendigen_bestaetigt_timestamp = this.getAushaendigen_bestaetigt_timestamp();
    Object other$aushaendigen_bestaetigt_timestamp = other.getAushaendigen_bestaetigt_timestamp();
    if (this$aushaendigen_bestaetigt_timestamp == null ? other$aushaendigen_bestaetigt_timestamp != null
        : !this$aushaendigen_bestaetigt_timestamp.equals(other$aushaendigen_bestaetigt_timestamp)) {
      return false;
    }
    if (this.getNumberOfSignaturesFields() != other.getNumberOfSignaturesFields()) {
      return false;
    }
    if (this.getNumberOfOptionalSignatures() != other.getNumberOfOptionalSignatures()) {
      return false;
    }
    if (this.getNumberOfOptionalSignatureFields() != other.getNumberOfOptionalSignatureFields()) {
      return false;
    }
    if (this.getNumberOfMandatorySignatures() != other.getNumberOfMandatorySignatures()) {
      return false;
    }
    if (this.getNumberOfMandatorySignatureFields() != other.getNumberOfMandatorySignatureFields()) {
      return false;
    }
    Object this$signaturFieldsStatusList = this.getSignaturFieldsStatusList();
    Object other$signaturFieldsStatusList = other.getSignaturFieldsStatusList();
    if (this$signaturFieldsStatusList == null ? other$signaturFieldsStatusList != null
        : !this$signaturFieldsStatusList.equals(other$signaturFieldsStatusList)) {
      return false;
    }
    return true;
  }

  /**
   * Subclasses that add fields should override this so that instances of the base class cannot
   * equal them.
   */
  protected boolean canEqual(Object other) {
    return other instanceof JSONSessionStatusResult;
  }

  /**
   * Mixes every field that equals compares, so equal objects get equal hashes. Because every field
   * is mutable, change an instance only before it is put into a hash-based collection.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // The flag adds 79 for true and 97 for false. Example: with the flag true and
    // numberOfSignatures 2, result goes 1*59+79 = 138, then 138*59+2 = 8144.
    result = result * PRIME + (this.isSucessfullyCompleted() ? 79 : 97);
    result = result * PRIME + this.getNumberOfSignatures();
    Object $error = this.getError();
    // A null field adds 0, matching equals, which treats two nulls as equal.
    result = result * PRIME + ($error == null ? 0 : $error.hashCode());
    Object $message = this.getMessage();
    result = result * PRIME + ($message == null ? 0 : $message.hashCode());
    Object $emails_abgeschlossen = this.getEmails_abgeschlossen();
    result = result * PRIME + ($emails_abgeschlossen == null ? 0 : $emails_abgeschlossen.hashCode());
    Object $emails_ausgehaendigt = this.getEmails_ausgehaendigt();
    result = result * PRIME + ($emails_ausgehaendigt == null ? 0 : $emails_ausgehaendigt.hashCode());
    Object $docs_abgeschlossen = this.getDocs_abgeschlossen();
    result = result * PRIME + ($docs_abgeschlossen == null ? 0 : $docs_abgeschlossen.hashCode());
    Object $docs_ausgehaendigt = this.getDocs_ausgehaendigt();
    result = result * PRIME + ($docs_ausgehaendigt == null ? 0 : $docs_ausgehaendigt.hashCode());
    Object $aushaendigungen = this.getAushaendigungen();
    result = result * PRIME + ($aushaendigungen == null ? 0 : $aushaendigungen.hashCode());
    Object $trace = this.getTrace();
    result = result * PRIME + ($trace == null ? 0 : $trace.hashCode());
    Object $aushaendigen_bestaetigt_timestamp = this.getAushaendigen_bestaetigt_timestamp();
    result = result * PRIME + ($aushaendigen_bestaetigt_timestamp == null ? 0
        : $aushaendigen_bestaetigt_timestamp.hashCode());
    result = result * PRIME + this.getNumberOfSignaturesFields();
    result = result * PRIME + this.getNumberOfOptionalSignatures();
    result = result * PRIME + this.getNumberOfOptionalSignatureFields();
    result = result * PRIME + this.getNumberOfMandatorySignatures();
    result = result * PRIME + this.getNumberOfMandatorySignatureFields();
    Object $signaturFieldsStatusList = this.getSignaturFieldsStatusList();
    result = result * PRIME + ($signaturFieldsStatusList == null ? 0 : $signaturFieldsStatusList.hashCode());
    // int arithmetic wraps silently on overflow, which is harmless because only hash consistency
    // matters.
    return result;
  }

  /**
   * Prints every field, including the full trace and all collections, so the output can be long
   * when a stack trace is set.
   */
  @Override
  public String toString() {
    return "JSONSessionStatusResult(sucessfullyCompleted=" + this.isSucessfullyCompleted()
        + ", numberOfSignatures=" + this.getNumberOfSignatures() + ", error=" + this.getError()
        + ", message=" + this.getMessage() + ", emails_abgeschlossen=" + this.getEmails_abgeschlossen()
        + ", emails_ausgehaendigt=" + this.getEmails_ausgehaendigt() + ", docs_abgeschlossen="
        + this.getDocs_abgeschlossen() + ", docs_ausgehaendigt=" + this.getDocs_ausgehaendigt()
        + ", aushaendigungen=" + this.getAushaendigungen() + ", trace=" + this.getTrace()
        + ", aushaendigen_bestaetigt_timestamp=" + this.getAushaendigen_bestaetigt_timestamp()
        + ", numberOfSignaturesFields=" + this.getNumberOfSignaturesFields()
        + ", numberOfOptionalSignatures=" + this.getNumberOfOptionalSignatures()
        + ", numberOfOptionalSignatureFields=" + this.getNumberOfOptionalSignatureFields()
        + ", numberOfMandatorySignatures=" + this.getNumberOfMandatorySignatures()
        + ", numberOfMandatorySignatureFields=" + this.getNumberOfMandatorySignatureFields()
        + ", signaturFieldsStatusList=" + this.getSignaturFieldsStatusList() + ")";
  }

  public String getTrace() {
    return trace;
  }

  public void setTrace(String trace) {
    this.trace = trace;
  }

  @Deprecated
  public Date getAushaendigen_bestaetigt_timestamp() {
    return aushaendigen_bestaetigt_timestamp;
  }

  @Deprecated
  public void setAushaendigen_bestaetigt_timestamp(Date aushaendigen_bestaetigt_timestamp) {
    this.aushaendigen_bestaetigt_timestamp = aushaendigen_bestaetigt_timestamp;
  }
}
