/*
 * Holds a request naming an SMS number, a document id and a signature id, with Bean Validation
 * annotations marking which must be filled. equals, hashCode and toString each read all three
 * fields through the getters.
 */
package de.is2.sign.service.rest.json;

import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class JSONSendMtan implements Serializable {

    private static final long serialVersionUID = 1L;

    
    @SMSList(message = "Die Telefonnummer ist ungültig. Bitte Format z. B. 0171123456 oder +49171123456 verwenden.")
    @DocumentedType("SMS-Telefonnummer des Empfängers der MTAN")
    private String recipientsms;

    @NotEmpty
    @DocumentedType("Dokument-ID")
    private String docid;

    @NotEmpty
    @DocumentedType("Signatur-ID")
    private String signatureid;

    public String getRecipientsms() {
        return recipientsms;
    }

    public String getDocid() {
        return docid;
    }

    public String getSignatureid() {
        return signatureid;
    }

    public void setRecipientsms(String recipientsms) {
        this.recipientsms = recipientsms;
    }

    public void setDocid(String docid) {
        this.docid = docid;
    }

    public void setSignatureid(String signatureid) {
        this.signatureid = signatureid;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JSONSendMtan)) {
            return false;
        }
        JSONSendMtan other = (JSONSendMtan) o;
        // Lets a subclass that overrides canEqual refuse equality with a plain instance, keeping
        // equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$recipientsms = getRecipientsms();
        Object other$recipientsms = other.getRecipientsms();
        if (this$recipientsms == null ? other$recipientsms != null : !this$recipientsms.equals(other$recipientsms)) {
            return false;
        }
        Object this$docid = getDocid();
        Object other$docid = other.getDocid();
        if (this$docid == null ? other$docid != null : !this$docid.equals(other$docid)) {
            return false;
        }
        Object this$signatureid = getSignatureid();
        Object other$signatureid = other.getSignatureid();
        if (this$signatureid == null ? other$signatureid != null : !this$signatureid.equals(other$signatureid)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JSONSendMtan;
    }

    /**
     * Starts at 1 and folds each field as result * 59 + hash, with null adding 0. With all three
     * fields null this gives 59, then 3481, then 205379.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $recipientsms = getRecipientsms();
        result = result * PRIME + ($recipientsms == null ? 0 : $recipientsms.hashCode());
        Object $docid = getDocid();
        result = result * PRIME + ($docid == null ? 0 : $docid.hashCode());
        Object $signatureid = getSignatureid();
        result = result * PRIME + ($signatureid == null ? 0 : $signatureid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the phone number and both ids in full.
        return "JSONSendMtan(recipientsms=" + getRecipientsms() + ", docid=" + getDocid() + ", signatureid=" + getSignatureid() + ")";
    }

    
}
