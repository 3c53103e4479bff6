/*
 * Identifies one document within one session as a serializable pair of a session ID and a document
 * ID, each required to be non-empty when validated. equals, hashCode and toString use both fields,
 * so two references are equal only when both IDs match.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class JSONDocumentRef implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * NotEmpty takes effect only when a Bean Validation run checks the object; the setters store
   * null or empty strings without complaint.
   */
  @NotEmpty
  @DocumentedType("Die Session-ID")
  private String sessionid;

  @NotEmpty
  @DocumentedType("Die Dokument-ID")
  private String docid;

  public String getSessionid() {
    return this.sessionid;
  }

  public String getDocid() {
    return this.docid;
  }

  public void setSessionid(final String sessionid) {
    this.sessionid = sessionid;
  }

  public void setDocid(final String docid) {
    this.docid = docid;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof JSONDocumentRef)) return false;
    final JSONDocumentRef other = (JSONDocumentRef) o;
    if (!other.canEqual((Object) this)) return false;
    final Object this$sessionid = this.getSessionid();
    final Object other$sessionid = other.getSessionid();
    if (this$sessionid == null ? other$sessionid != null : !this$sessionid.equals(other$sessionid)) return false;
    final Object this$docid = this.getDocid();
    final Object other$docid = other.getDocid();
    if (this$docid == null ? other$docid != null : !this$docid.equals(other$docid)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof JSONDocumentRef;
  }

  /**
   * Starts at 1 and folds in each ID as result*59 plus its hash, 0 for null; with both IDs null
   * the result is 1*59+0 = 59, then 59*59+0 = 3481.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $sessionid = this.getSessionid();
    result = result * PRIME + ($sessionid == null ? 0 : $sessionid.hashCode());
    final Object $docid = this.getDocid();
    result = result * PRIME + ($docid == null ? 0 : $docid.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "JSONDocumentRef(sessionid=" + this.getSessionid() + ", docid=" + this.getDocid() + ")";
  }
}
