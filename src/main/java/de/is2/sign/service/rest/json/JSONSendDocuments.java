/*
 * Holds a request to send a session's documents. It carries two required flags, an e-mail and an
 * SMS recipient, optional CC, BCC, sender, subject and text, two hand-over flags and client info.
 * Bean Validation annotations on the fields state which values a request must carry, but the class
 * runs no checks itself. equals, hashCode and toString each read all twelve fields through the
 * getters, so a field added or removed must be changed in all three.
 */
package de.is2.sign.service.rest.json;

import de.is2.sign.service.rest.validation.EmailList;
import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

public class JSONSendDocuments implements Serializable {

    /**
     * Fixed at 1 so Java serialization treats instances as the same class version; a change that
     * breaks the serialized form needs a new value.
     */
    private static final long serialVersionUID = 1L;

    @NotNull(message = "Das Property 'sendFertig' darf nicht NULL sein.")
    @DocumentedType("Dokumente beim Abschluss der Session")
    private Boolean sendFertig;

    @NotNull(message = "Das Property 'sendMustberead' darf nicht NULL sein.")
    @DocumentedType("Nur Pflicht-Dokumente versenden")
    private Boolean sendMustberead;

    @NotEmpty(message = "Die E-Mail-Adresse darf nicht leer sein.")
    @EmailList(message = "Die E-Mail-Adresse ist ungültig.")
    @DocumentedType("Emailadresse des Empfängers")
    private String recipient;

    @EmailList(message = "Die E-Mail-Adresse ist ungültig.")
    @DocumentedType("Emailadresse der CC Empfängers")
    private String recipientcc;

    @EmailList(message = "Die E-Mail-Adresse BCC ist ungültig.")
    @DocumentedType("Emailadresse der BCC Empfängers")
    private String recipientbcc;

    @SMSList(message = "Die Telefonnummer ist ungültig. Bitte Format z. B. 0171123456 oder +49171123456 verwenden.")
    @NotEmpty(message = "Die SMS-Telefonnummer des Empfängers darf nicht leer sein.")
    @DocumentedType("SMS-Telefonnummer des Empfängers")
    private String recipientsms;

    @Email(message = "Die E-Mail-Adresse ist ungültig.")
    @DocumentedType("Absender er Email")
    private String sender;

    /**
     * Subject and text have no constraints and may be null or empty.
     */
    @DocumentedType("Betreff der Email")
    private String subject;

    @DocumentedType("Inhalt der Email")
    private String text;

    /**
     * Primitive flags stay false when never set, so an absent value cannot be told apart from an
     * explicit false.
     */
    @DocumentedType("Wurde auch auf Papier ausgehändigt")
    private boolean papier;

    @DocumentedType("Wurde auch als Datei ausgehändigt")
    private boolean datei;

    private JSONClientInfo clientInfo;

    public Boolean getSendFertig() {
        return sendFertig;
    }

    public Boolean getSendMustberead() {
        return sendMustberead;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getRecipientcc() {
        return recipientcc;
    }

    public String getRecipientbcc() {
        return recipientbcc;
    }

    public String getRecipientsms() {
        return recipientsms;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public boolean isPapier() {
        return papier;
    }

    public boolean isDatei() {
        return datei;
    }

    public JSONClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setSendFertig(Boolean sendFertig) {
        this.sendFertig = sendFertig;
    }

    public void setSendMustberead(Boolean sendMustberead) {
        this.sendMustberead = sendMustberead;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setRecipientcc(String recipientcc) {
        this.recipientcc = recipientcc;
    }

    public void setRecipientbcc(String recipientbcc) {
        this.recipientbcc = recipientbcc;
    }

    public void setRecipientsms(String recipientsms) {
        this.recipientsms = recipientsms;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPapier(boolean papier) {
        this.papier = papier;
    }

    public void setDatei(boolean datei) {
        this.datei = datei;
    }

    public void setClientInfo(JSONClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Compares the twelve fields in declaration order and returns on the first mismatch; two nulls
     * count as equal, while null against a value does not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JSONSendDocuments)) {
            return false;
        }
        JSONSendDocuments other = (JSONSendDocuments) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual to
        // demand its own type is then unequal to a plain instance whichever side calls equals,
        // which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$sendFertig = getSendFertig();
        Object other$sendFertig = other.getSendFertig();
        if (this$sendFertig == null ? other$sendFertig != null : !this$sendFertig.equals(other$sendFertig)) {
            return false;
        }
        Object this$sendMustberead = getSendMustberead();
        Object other$sendMustberead = other.getSendMustberead();
        if (this$sendMustberead == null ? other$sendMustberead != null : !this$sendMustberead.equals(other$sendMustberead)) {
            return false;
        }
        Object this$recipient = getRecipient();
        Object other$recipient = other.getRecipient();
        if (this$recipient == null ? other$recipient != null : !this$recipient.equals(other$recipient)) {
            return false;
        }
        Object this$recipientcc = getRecipientcc();
        Object other$recipientcc = other.getRecipientcc();
        if (this$recipientcc == null ? other$recipientcc != null : !this$recipientcc.equals(other$recipientcc)) {
            return false;
        }
        Object this$recipientbcc = getRecipientbcc();
        Object other$recipientbcc = other.getRecipientbcc();
        if (this$recipientbcc == null ? other$recipientbcc != null : !this$recipientbcc.equals(other$recipientbcc)) {
            return false;
        }
        Object this$recipientsms = getRecipientsms();
        Object other$recipientsms = other.getRecipientsms();
        if (this$recipientsms == null ? other$recipientsms != null : !this$recipientsms.equals(other$recipientsms)) {
            return false;
        }
        Object this$sender = getSender();
        Object other$sender = other.getSender();
        if (this$sender == null ? other$sender != null : !this$sender.equals(other$sender)) {
            return false;
        }
        Object this$subject = getSubject();
        Object other$subject = other.getSubject();
        if (this$subject == null ? other$subject != null : !this$subject.equals(other$subject)) {
            return false;
        }
        Object this$text = getText();
        Object other$text = other.getText();
        if (this$text == null ? other$text != null : !this$text.equals(other$text)) {
            return false;
        }
        // The primitive flags are compared with != because they cannot be null.
        if (isPapier() != other.isPapier()) {
            return false;
        }
        if (isDatei() != other.isDatei()) {
            return false;
        }
        Object this$clientInfo = getClientInfo();
        Object other$clientInfo = other.getClientInfo();
        if (this$clientInfo == null ? other$clientInfo != null : !this$clientInfo.equals(other$clientInfo)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds fields must override this together with equals and hashCode, or a base
     * and a subclass instance may compare equal.
     */
    protected boolean canEqual(Object other) {
        return other instanceof JSONSendDocuments;
    }

    /**
     * Folds each field into a running value, result = result * 59 + field hash, starting at 1,
     * with null adding 0; int overflow wraps silently. Equal objects get equal hashes only while
     * the fields folded here match those compared in equals.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $sendFertig = getSendFertig();
        result = result * PRIME + ($sendFertig == null ? 0 : $sendFertig.hashCode());
        Object $sendMustberead = getSendMustberead();
        result = result * PRIME + ($sendMustberead == null ? 0 : $sendMustberead.hashCode());
        Object $recipient = getRecipient();
        result = result * PRIME + ($recipient == null ? 0 : $recipient.hashCode());
        Object $recipientcc = getRecipientcc();
        result = result * PRIME + ($recipientcc == null ? 0 : $recipientcc.hashCode());
        Object $recipientbcc = getRecipientbcc();
        result = result * PRIME + ($recipientbcc == null ? 0 : $recipientbcc.hashCode());
        Object $recipientsms = getRecipientsms();
        result = result * PRIME + ($recipientsms == null ? 0 : $recipientsms.hashCode());
        Object $sender = getSender();
        result = result * PRIME + ($sender == null ? 0 : $sender.hashCode());
        Object $subject = getSubject();
        result = result * PRIME + ($subject == null ? 0 : $subject.hashCode());
        Object $text = getText();
        result = result * PRIME + ($text == null ? 0 : $text.hashCode());
        // Booleans add 79 for true and 97 for false, so the two states contribute different
        // values; from a running value of 1, true would give 1 * 59 + 79 = 138 and false 156.
        result = result * PRIME + (isPapier() ? 79 : 97);
        result = result * PRIME + (isDatei() ? 79 : 97);
        Object $clientInfo = getClientInfo();
        result = result * PRIME + ($clientInfo == null ? 0 : $clientInfo.hashCode());
        return result;
    }

    /**
     * Lists every field with its value in the same order as equals, including addresses, subject
     * and text; clientInfo is printed through its own toString.
     */
    @Override
    public String toString() {
        return "JSONSendDocuments(sendFertig=" + getSendFertig() + ", sendMustberead=" + getSendMustberead() + ", recipient=" + getRecipient() + ", recipientcc=" + getRecipientcc() + ", recipientbcc=" + getRecipientbcc() + ", recipientsms=" + getRecipientsms() + ", sender=" + getSender() + ", subject=" + getSubject() + ", text=" + getText() + ", papier=" + isPapier() + ", datei=" + isDatei() + ", clientInfo=" + getClientInfo() + ")";
    }
    
    
}
