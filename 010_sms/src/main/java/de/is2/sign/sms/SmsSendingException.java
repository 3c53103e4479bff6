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

	public SmsSendingException(Message sms) {
		super("Sending failed: " + sms);
	}

	public SmsSendingException(Message sms, Throwable cause) {
		super("Sending failed: " + sms, cause);
	}
}
