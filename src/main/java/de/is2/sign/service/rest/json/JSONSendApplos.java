/*
 * Request body for sending an Applos by e-mail or SMS: the recipient, CC and BCC strings are
 * checked by EmailList, the SMS number by SMSList, and the sender as a single address, while only
 * the client type is required.
 */
package de.is2.sign.service.rest.json;

import de.is2.sign.service.rest.validation.EmailList;
import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

/**
 * REST-Objekt, das Daten zum Senden von E-Mail- und SMS-Applos beinhaltet.
 * 
 */
@Data
public class JSONSendApplos implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmailList(message = "Die E-Mail-Adresse ist ung\u00FCltig.")
	@DocumentedType(value = "E-Mail-Adresse der Empf\u00E4nger")
	private String recipient;

	@EmailList(message = "Die E-Mail-Adresse ist ung\u00FCltig.")
	@DocumentedType(value = "E-Mail-Adresse der CC-Empf\u00E4nger")
	private String recipientcc;

	/**
	 * BCC has its own error message, whereas recipient and CC share one, so only a BCC failure can
	 * be told apart by its text.
	 */
	@EmailList(message = "Die E-Mail-Adresse BCC ist ung\u00FCltig.")
	@DocumentedType(value = "E-Mail-Adresse der BCC-Empf\u00E4nger")
	private String recipientbcc;

	/**
	 * The message names the accepted forms: a national number such as 0171123456 or an
	 * international one with a leading plus.
	 */
	@SMSList(message = "Die Telefonnummer ist ungültig. Bitte Format z. B. 0171123456 oder +49171123456 verwenden.")
	@DocumentedType(value = "SMS-Telefonnummer der Empfänger")
	private String recipientsms;

	@Email(message = "Die E-Mail-Adresse ist ung\u00FCltig.")
	@DocumentedType(value = "Absender der E-Mail")
	private String sender;

	/**
	 * No constraint is placed on the pairing code, so it may be null or empty.
	 */
	@DocumentedType(value = "Pairing Code")
	private String pairingCode;

	@NotEmpty
	@DocumentedType(value = "Typ des Clients: smartphone oder smartphonekunde")
	private String clienttype;

}
