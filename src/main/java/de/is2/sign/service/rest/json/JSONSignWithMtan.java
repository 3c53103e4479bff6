/*
 * Request body that confirms one signature with an MTAN: it names the document (docid), the
 * signature field (signatureid) and the MTAN value. Each of the three strings carries @NotEmpty,
 * which rejects null and empty values only when a validator runs; the setters accept anything.
 * equals, hashCode and toString compare, hash and print the three fields in the same order, and
 * canEqual keeps equals symmetric for subclasses.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class JSONSignWithMtan implements Serializable {

  private static final long serialVersionUID = 1L;

  @NotEmpty
  @DocumentedType(value = "MTAN")
  private String mtan;

  @NotEmpty
  @DocumentedType(value = "Signatur-ID")
  private String signatureid;

  @NotEmpty
  @DocumentedType(value = "Dokument-ID")
  private String docid;

  public String getMtan() {
    return mtan;
  }

  public String getSignatureid() {
    return signatureid;
  }

  public String getDocid() {
    return docid;
  }

  public void setMtan(String mtan) {
    this.mtan = mtan;
  }

  public void setSignatureid(String signatureid) {
    this.signatureid = signatureid;
  }

  public void setDocid(String docid) {
    this.docid = docid;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof JSONSignWithMtan)) {
      return false;
    }
    // Equality needs all three strings to match, with two nulls counting as equal.
    JSONSignWithMtan other = (JSONSignWithMtan) o;
    if (!other.canEqual((Object) this)) {
      return false;
    }
    Object this$mtan = this.getMtan();
    Object other$mtan = other.getMtan();
    if (this$mtan == null ? other$mtan != null : !this$mtan.equals(other$mtan)) {
      return false;
    }
    Object this$signatureid = this.getSignatureid();
    Object other$signatureid = other.getSignatureid();
    if (this$signatureid == null ? other$signatureid != null : !this$signatureid.equals(other$signatureid)) {
      return false;
    }
    Object this$docid = this.getDocid();
    Object other$docid = other.getDocid();
    if (this$docid == null ? other$docid != null : !this$docid.equals(other$docid)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof JSONSignWithMtan;
  }

  /**
   * Example: with all three fields null, result goes 1*59 = 59, then 59*59 = 3481, then 3481*59 =
   * 205379.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    Object $mtan = this.getMtan();
    result = result * PRIME + ($mtan == null ? 0 : $mtan.hashCode());
    Object $signatureid = this.getSignatureid();
    result = result * PRIME + ($signatureid == null ? 0 : $signatureid.hashCode());
    Object $docid = this.getDocid();
    result = result * PRIME + ($docid == null ? 0 : $docid.hashCode());
    return result;
  }

  /**
   * The output includes the MTAN value as it is stored.
   */
  @Override
  public String toString() {
    return "JSONSignWithMtan(mtan=" + this.getMtan() + ", signatureid=" + this.getSignatureid()
        + ", docid=" + this.getDocid() + ")";
  }
}
