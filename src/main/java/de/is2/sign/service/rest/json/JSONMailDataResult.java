/*
 * Holds the outcome of a mail-related request as a serializable JSON result: an error code and
 * message, the recipient fields for to, cc, bcc and sms, the subject, the text and a trace. The
 * error, message and trace accessors override those of JSONResult, so generic result handling can
 * read and fill them without knowing this type. The remaining fields have their own explicit
 * getters and setters. equals, hashCode and toString are written out and read every field through
 * its getter, always in the same order.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONMailDataResult implements Serializable, JSONResult {

	/**
	 * A fixed serialVersionUID keeps already serialized instances readable; changing it makes Java
	 * deserialization of older data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 2914175347475468881L;
	
	/**
	 * Integer rather than int, so an unset error stays null; equals and hashCode handle that null
	 * explicitly.
	 */
	private Integer error;
	private String message;
	private String recipient;
	private String recipientcc;
	private String recipientbcc;
	private String recipientsms;
	private String subject;
	private String text;
	@DocumentedType("Stack Trace falls Exceptions aufgetreten sind")
	private String trace;
	
	@Override
	public Integer getError() {
		return error;
	}

	@Override
	public String getMessage() {
		return message;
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

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	@Override
	public void setError(Integer error) {
		this.error = error;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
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

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public String getTrace() {
		return trace;
	}

	@Override
	public void setTrace(String trace) {
		this.trace = trace;
	}

	/**
	 * Returns true at once for the same instance and false for any non-JSONMailDataResult. It then
	 * asks the other object's canEqual, and finally compares the nine fields null-safely, stopping
	 * at the first mismatch.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof JSONMailDataResult)) return false;
		final JSONMailDataResult other = (JSONMailDataResult) o;
		// Checking canEqual on the other object keeps equals symmetric. If a subclass overrides
		// canEqual to accept only its own type, then base.equals(sub) is false because
		// sub.canEqual(base) is false, just as sub.equals(base) is.
		if (!other.canEqual((Object) this)) return false;
		final Object this$error = this.getError();
		final Object other$error = other.getError();
		// Two nulls count as equal, and a null never equals a non-null value; every field below
		// follows the same pattern.
		if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
		final Object this$message = this.getMessage();
		final Object other$message = other.getMessage();
		if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
		final Object this$recipient = this.getRecipient();
		final Object other$recipient = other.getRecipient();
		if (this$recipient == null ? other$recipient != null : !this$recipient.equals(other$recipient)) return false;
		final Object this$recipientcc = this.getRecipientcc();
		final Object other$recipientcc = other.getRecipientcc();
		if (this$recipientcc == null ? other$recipientcc != null : !this$recipientcc.equals(other$recipientcc)) return false;
		final Object this$recipientbcc = this.getRecipientbcc();
		final Object other$recipientbcc = other.getRecipientbcc();
		if (this$recipientbcc == null ? other$recipientbcc != null : !this$recipientbcc.equals(other$recipientbcc)) return false;
		final Object this$recipientsms = this.getRecipientsms();
		final Object other$recipientsms = other.getRecipientsms();
		if (this$recipientsms == null ? other$recipientsms != null : !this$recipientsms.equals(other$recipientsms)) return false;
		final Object this$subject = this.getSubject();
		final Object other$subject = other.getSubject();
		if (this$subject == null ? other$subject != null : !this$subject.equals(other$subject)) return false;
		final Object this$text = this.getText();
		final Object other$text = other.getText();
		if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
		final Object this$trace = this.getTrace();
		final Object other$trace = other.getTrace();
		if (this$trace == null ? other$trace != null : !this$trace.equals(other$trace)) return false;
		return true;
	}

	/**
	 * A subclass that adds fields to equals should override this to require its own type, or base
	 * and subclass instances may compare unequal in one direction only.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof JSONMailDataResult;
	}

	/**
	 * Uses the same fields as equals, so equal objects always get equal hashes. Each step
	 * multiplies by 59 and adds the field's hash, or 0 for null; int overflow simply wraps.
	 * Example: with error = 2 and every other field null, the first step gives 1 * 59 + 2 = 61,
	 * and each later step multiplies by 59.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $error = this.getError();
		result = result * PRIME + ($error == null ? 0 : $error.hashCode());
		final Object $message = this.getMessage();
		result = result * PRIME + ($message == null ? 0 : $message.hashCode());
		final Object $recipient = this.getRecipient();
		result = result * PRIME + ($recipient == null ? 0 : $recipient.hashCode());
		final Object $recipientcc = this.getRecipientcc();
		result = result * PRIME + ($recipientcc == null ? 0 : $recipientcc.hashCode());
		final Object $recipientbcc = this.getRecipientbcc();
		result = result * PRIME + ($recipientbcc == null ? 0 : $recipientbcc.hashCode());
		final Object $recipientsms = this.getRecipientsms();
		result = result * PRIME + ($recipientsms == null ? 0 : $recipientsms.hashCode());
		final Object $subject = this.getSubject();
		result = result * PRIME + ($subject == null ? 0 : $subject.hashCode());
		final Object $text = this.getText();
		result = result * PRIME + ($text == null ? 0 : $text.hashCode());
		final Object $trace = this.getTrace();
		result = result * PRIME + ($trace == null ? 0 : $trace.hashCode());
		return result;
	}

	/**
	 * Concatenates every field, including the full text and trace, and prints null fields as
	 * "null".
	 */
	@Override
	public String toString() {
		return "JSONMailDataResult(error=" + this.getError() + ", message=" + this.getMessage() + ", recipient=" + this.getRecipient() + ", recipientcc=" + this.getRecipientcc() + ", recipientbcc=" + this.getRecipientbcc() + ", recipientsms=" + this.getRecipientsms() + ", subject=" + this.getSubject() + ", text=" + this.getText() + ", trace=" + this.getTrace() + ")";
	}
}
