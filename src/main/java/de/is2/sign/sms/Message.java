/*
 * Plain holder of sender, recipient and text of one SMS.
 */
package de.is2.sign.sms;

import lombok.Data;

/**
 * Eine zu versendende SMS.
 */
@Data
public class Message {

	private String sender;
	private String recipient;
	private String body;

}
