/*
 * Checked exception raised when an SMS cannot be sent; the constructors taking a Message build the
 * exception text from the recipient alone.
 */
package de.is2.sign.sms;

/**
 * Eine SMS konnte nicht versendet werden.
 */
public class SmsSendingException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmsSendingException(String message) {
		super(message);
	}

	public SmsSendingException(String message, Throwable cause) {
		super(message, cause);
	}

	// the text of the SMS (a TAN) stays out of the message, which the handlers hand to the client
	public SmsSendingException(Message sms) {
		super("Sending failed: SMS to " + sms.getRecipient());
	}

	/**
	 * Builds the same text as the constructor above and also keeps the underlying cause for the
	 * stack trace.
	 */
	public SmsSendingException(Message sms, Throwable cause) {
		super("Sending failed: SMS to " + sms.getRecipient(), cause);
	}
}
