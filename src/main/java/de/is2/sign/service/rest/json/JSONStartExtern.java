/*
 * Carries the request data for starting an external signing session for one recipient: addresses,
 * roles, mail content and flags. Bean validation checks the recipient addresses with the EmailList
 * and SMSList constraints and checks the sender as a single address with @Email. Lombok @Data
 * generates the accessors that Jackson uses to bind the JSON.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.is2.sign.service.rest.validation.EmailList;
import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Kapselt die Informationen für eine Anfrage
 */
@Data
public class JSONStartExtern implements Serializable {

  private static final long serialVersionUID = 1L;

  @NotEmpty(message = "Die E-Mail-Adresse darf nicht leer sein.")
  @EmailList(message = "Die E-Mail-Adresse ist ungültig.")
  @DocumentedType(value = "Emailadresse des Empfängers")
  private String recipient;

  @EmailList(message = "Die E-Mail-Adresse ist ungültig.")
  @DocumentedType(value = "Emailadresse der CC Empfängers")
  private String recipientcc;

  @EmailList(message = "Die E-Mail-Adresse BCC ist ungültig.")
  @DocumentedType(value = "Emailadresse der BCC Empfängers")
  private String recipientbcc;
  
  @SMSList(message = "Die Telefonnummer ist ungültig. Bitte Format z. B. 0171123456 oder +49171123456 verwenden.")
  @DocumentedType(value = "SMS-Telefonnummer des Empfängers")
  private String recipientsms;

  @DocumentedType(value = "Rollen des Empfängers")
  private String[] roles;

  /**
   * Validated as one single address, unlike the recipient fields.
   */
  @Email(message = "Die E-Mail-Adresse ist ungültig.")
  @DocumentedType(value = "Absender der Email")
  private String sender;

  @DocumentedType(value = "Betreff der Email")
  private String subject;

  @DocumentedType(value = "Inhalt der Email")
  private String text;

  /**
   * These primitive flags read false when the JSON leaves them out.
   */
  @DocumentedType(value = "Sollen Emails verschickt werden?")
  private boolean sendEmails;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @DocumentedType(value = "Wenn singleSignOnEnabled true ist, wird der Benutzer bei Klick auf den Link automatisch eingeloggt, der zurückgegebene Token ist dann ein One-Time-Token und der Zugang wird nach einmaliger Nutzung gesperrt.")
  private boolean singleSignOnEnabled;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @DocumentedType(value = "Sollen SMS verschickt werden")
  private boolean sendSMS;

  /**
   * When the value is null, Jackson leaves the property out on output.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @DocumentedType(value = "Passwort, wenn nicht leer wird dieses gesetzt")
  private String password;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @DocumentedType(value = "Type der Rolle, derzeit werden 'owner' und 'signer' verwendet um ggf. verschiedene Abschlussmeldungen anzuzeigen. pdfviewer.hinweis.allsigned.<roletype> wird angezeigt.")
  private String roletype;
 
  /**
   * Bound as a nested object, with no constraint annotation on this field.
   */
  private JSONClientInfo clientInfo;
}
