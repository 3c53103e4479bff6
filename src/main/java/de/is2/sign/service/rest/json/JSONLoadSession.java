/*
 * Carries the per-session configuration for loading a signing process as a plain data object that
 * Jackson reads from and writes to JSON. Lombok's @Data generates the no-argument constructor,
 * getters, setters, equals, hashCode and toString. Jackson therefore builds an instance with that
 * constructor and fills it property by property through the setters. Every field is a reference
 * type that starts as null, and null stands for "not given", so callers can leave any option unset
 * and have it dropped from serialized output. The relations between fields described in the
 * annotations are not checked or enforced anywhere in this class.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.is2.sign.service.rest.interfaces.DocumentDeliveryInformationInterface;
import de.is2.sign.service.rest.interfaces.SignaturePossibilitiesInterface;
import de.is2.sign.service.rest.interfaces.SignatureRolesForSingleUserModeInterface;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The class-level NON_NULL rule already covers every property, so the matching annotation on each
 * field restates it. Removing either one alone changes nothing. No methods are written here, so
 * any abstract methods of the three implemented interfaces can only be met by the Lombok
 * accessors. Renaming a field therefore renames its accessor and its JSON property, and may break
 * those interfaces.
 */
@DocumentedType("Konfigurationsinformation für das Laden eines Vorgangs")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Data
public class JSONLoadSession implements Serializable, SignaturePossibilitiesInterface, DocumentDeliveryInformationInterface, SignatureRolesForSingleUserModeInterface {

	/**
	 * Kept fixed so that Java serialization still matches after fields are added or removed.
	 * Fields are then matched by name, and a field missing from older data is left null. Every
	 * field type here (String, Boolean, ArrayList) is itself serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * An absent JSON property never calls the setter, so the field stays null. A null value is
	 * also left out when writing. That null is the only signal in this class that the fallback to
	 * user configuration or properties applies.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert Email-Empfänger. Falls hier nichts anderes angegeben wird, wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.")
	private String emailEmpfaenger;
	
	/**
	 * Boolean rather than boolean gives three states: true, false and null. Null means the caller
	 * gave no preference, and the property then does not appear in output.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Schaltet die Bearbeitung des Feldes für den Email-Empfänger ein oder aus wenn eine default Email-Adresse angegeben ist.")
	private Boolean emailEmpfaengerReadOnly;
	
	/**
	 * All recipients are held as one string. Nothing here splits or validates it, so whatever
	 * separator format the caller uses is passed through unchanged.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert weitere Email-Empfänger (CC). Falls hier nichts anderes angegeben wird, wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.")
	private String emailEmpfaengerKopie;
	
	/**
	 * The generated toString prints this and every other recipient field. Logging the object
	 * therefore shows the BCC addresses even though they are meant to stay hidden from the
	 * interface.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert weitere Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar. Falls hier kein Wert eingetragen wird, wird der Wert aus den Properties verwendet")
	private String emailEmpfaengerBCC;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert SMS-Empfänger.")
	private String empfaengerSMS;
	
	/**
	 * The fields from here through empfaengerSMSExtern form a separate group for external editing.
	 * Setting a value in one group never copies it into the other.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert Email-Empfänger der externen Bearbeitung.")
	private String empfaengerExtern;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Schaltet die Bearbeitung des Feldes für den Exter-Email-Empfänger ein oder aus wenn eine default Email-Adresse angegeben ist.")
	private Boolean empfaengerReadOnlyExtern;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert weitere Email-Empfänger (CC) der externen Bearbeitung.")
	private String empfaengerCCExtern;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert weitere Extern-Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar.")
	private String empfaengerBCCExtern;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Default-Wert SMS-Empfänger der externen Bearbeitung.")
	private String empfaengerSMSExtern;
	
	/**
	 * Template texts are stored exactly as given; no placeholder handling, length check or
	 * escaping happens in this class.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Inhalt der Email, die die Transaktionsnummer enthält.")
	private String tanEmailInhalt;
	
	/**
	 * No length check is made here, so an SMS text of any size is accepted and serialized as is.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Inhalt der SMS, die die Transaktionsnummer enthält.")
	private String tanSMSText;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Betreff der Email, die die Transaktionsnummern enthält.")
	private String tanEmailBetreff;
	
	/**
	 * An explicit false sent by a caller is kept and written back as false. An omitted value stays
	 * null and is left out, so the two cases remain distinguishable after a round trip.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob die Transaktionsnummer per SMS versendet wird.")
	private Boolean smsVersandEnabled;
	
	/**
	 * Example: the request {"muendlicheTANUebermittlung": false} sets Boolean.FALSE, which per the
	 * description overrides a global true for this process. Omitting the key leaves null, meaning
	 * no per-process override at all.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob die Vorgangsnummer dem Kunden mündlich mitgeteilt werden muss. D.h. das Kennwort, um Dokumente extern bearbeiten zu können, wird nicht per Email oder SMS übermittelt, sondern nur in einem Dialog-Fenster angezeigt, das den Berater anweist, es dem Kunden mündlich zu übermitteln. Überschreibt den globalen Wert sendtan.muendlich per Vorgang.")
	private Boolean muendlicheTANUebermittlung;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert erlaubt, die Unterschrift per U-Pad zu leisten.")
	private Boolean upadSupport;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert erlaubt dem Berater, die Unterschrift per inSign-App zu leisten.")
	private Boolean appSupport;
	
	/**
	 * Setting this to true does not clear appSupport or upadSupport. All three may be true at once
	 * in the stored data, and the precedence described is up to the reader of the getters.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Berater für eine Unterschrift ohne inSign-App direkt auf seinem Gerät unterschreibt. Ist dieses Flag 'true', übersteuert es alle Unterschriftsmöglichkeiten vom Berater.")
	private Boolean applosPerTouch;
	
	/**
	 * The flag and its recipient in the next field are independent. Setting applosPerSms to true
	 * without applosPerSmsEmpfaenger is accepted, because no cross-field check exists.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.")
	private Boolean applosPerSms;
	
	/**
	 * Kept as text, so a leading plus sign or zero in a phone number survives unchanged.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Telefonnummer des Beraters für Unterschrift ohne inSign-App per SMS.")
	private String applosPerSmsEmpfaenger;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.")
	private Boolean applosPerEmail;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("E-Mail-Adresse des Beraters für Unterschrift ohne inSign-App.")
	private String applosPerEmailEmpfaenger;
	
	/**
	 * The customer-side fields below mirror the consultant-side fields above one for one. They
	 * follow the same null rules and are likewise never checked against each other.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert erlaubt dem Kunden, die Unterschrift per inSign-App zu leisten.")
	private Boolean appKundeSupport;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.")
	private Boolean applosKundePerSms;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Telefonnummer des Kunden für Unterschrift ohne inSign-App per SMS.")
	private String applosKundePerSmsEmpfaenger;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.")
	private Boolean applosKundePerEmail;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("E-Mail-Adresse des Kunden für Unterschrift ohne inSign-App.")
	private String applosKundePerEmailEmpfaenger;
	
	/**
	 * The $ placeholders are stored literally. No substitution is done here, and equals and
	 * hashCode compare the raw template text.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ "Folgende Variablen können in diesem Text verwendet werden.<br>"
			+ "$RootUrl - die URL der inSign-Installation (z.B.: http://localhost:8080/insign).<br>"
			+ "$PairingCode - der Code für das Pairing zwischen inSign und Browser.<br>"
			+ "$SessionName - der Name des Vorgangs (displayname).<br>"
			+ "$KundeName - der Name des Kunden.<br>"
			+ "$BeraterName - der Name des Beraters.<br>"
			+ "$Link - dies entspricht dem Wert des Flags \"applosLink\".<br>"
			+ "Diese Variablen werden von inSign mit den entsprechenden Werten ersetzt.<br>"
			+ "Wenn das Flag \"applosAppendLink\" den Wert true hat so wird \"$Link\" von inSign automatisch an das Ende der E-Mail angehängt.<br>"
			+ "Wenn das Flag \"applosAppendLink\" den Wert false hat so muss \"$Link\" im Text enthalten sein.<br>"
			+ "Der Wert von \"$Link\" kann verändert werden wenn dem Flag \"applosLink\" ein Wert übergeben wird.")
	private String applosMailText;
	
	/**
	 * Subject and text are separate properties, so a caller may set one and leave the other null
	 * to fall back independently.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
	private String applosMailBetreff;
	
	/**
	 * Example: with applosAppendLink true and the text "Bitte unterschreiben", the stored text
	 * contains no $Link and the link is expected to be appended. With false, the same text would
	 * carry no link at all, and nothing in this class rejects it.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ "Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
	private String applosSmsText;
	
	/**
	 * This uses the same description as applosMailText but is a separate property. Consultant and
	 * customer can therefore receive different texts, and setting one never fills the other.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ "Folgende Variablen können in diesem Text verwendet werden.<br>"
			+ "$RootUrl - die URL der inSign-Installation (z.B.: http://localhost:8080/insign).<br>"
			+ "$PairingCode - der Code für das Pairing zwischen inSign und Browser.<br>"
			+ "$SessionName - der Name des Vorgangs (displayname).<br>"
			+ "$KundeName - der Name des Kunden.<br>"
			+ "$BeraterName - der Name des Beraters.<br>"
			+ "$Link - dies entspricht dem Wert des Flags \"applosLink\".<br>"
			+ "Diese Variablen werden von inSign mit den entsprechenden Werten ersetzt.<br>"
			+ "Wenn das Flag \"applosAppendLink\" den Wert true hat so wird \"$Link\" von inSign automatisch an das Ende der E-Mail angehängt.<br>"
			+ "Wenn das Flag \"applosAppendLink\" den Wert false hat so muss \"$Link\" im Text enthalten sein.<br>"
			+ "Der Wert von \"$Link\" kann verändert werden wenn dem Flag \"applosLink\" ein Wert übergeben wird.")
	private String applosKundeMailText;
	
	/**
	 * This is the customer counterpart of applosMailBetreff and is independent of it.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
	private String applosKundeMailBetreff;
	
	/**
	 * This is the customer counterpart of applosSmsText and is likewise independent.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
			+ "Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
	private String applosKundeSmsText;
	
	/**
	 * The description is rendered as HTML, since it uses <br>. The angle brackets of the default
	 * anchor are therefore written as &lt; and &gt; so they show as text instead of becoming a
	 * link. Keep that escaping when editing it.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Der Link zum Unterschreiben ohne inSign-App.<br>"
			+ "Wenn das Flag \"applosAppendLink\" auf true steht so wird der Wert des Flags \"applosLink\" an das Ende der E-Mail oder der SMS angehängt.<br>"
			+ "Der Defaultwert ist \"&lt;a style=\"font-family: sans-serif, 'Helvetica Neue', Helvetica, Arial; font-size:10pt;\" href=\"$RootUrl/signapp?code=$PairingCode\"&gt;Klicken Sie diesen Link, um mit der elektronischen Unterschrift zu beginnen.&lt;/a&gt;\".<br>"
			+ "Wenn dieser Wert verändert werden sollte so muss man für die URL folgende Form beachten.<br>"
			+ "\"[Pfad zur inSign-Installation]/signapp?code=$PairingCode\" z.B. http://example.com/insign/signapp?code=$PairingCode.")
	private String applosLink;
	
	/**
	 * The documented default of true is not set here. The field starts null, so a caller that
	 * omits it produces no property in output rather than true.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Wert des Flags \"applosLink\" an das Ende der E-Mail oder der SMS angehängt werden soll.<br>"
			+ "Der Defaultwert ist true. Sollte dieser Wert auf false geändert werden so muss im Text des Flags \"applosMailText\" oder des Flags \"applosSmsText\" der Link enthalten sein.")
	private Boolean applosAppendLink;
	
	/**
	 * Stored as a plain string with no format check. Whether mTAN is switched off when it is null
	 * is decided by whoever reads it, not by this class.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("SMS Empfänger Rufnummer für MTAN. Wird diese nicht übergeben und ist mtanRecipientDynamicEnabled=false, so wird das mTan Verfahren abgeschaltet.")
	private String mtanRecipient;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Dieser Wert legt fest, ob der Nutzer die Mtan Funktion benutzen kann.")
	private Boolean mtanEnabled;
	
	/**
	 * Although deprecated, this is still an ordinary JSON property that Jackson reads and writes.
	 * Nothing here copies it into alleEmailBetreff, so a caller sending both ends up with two
	 * independent values.
	 */
	@Deprecated
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Ersetzt durch: alleEmailBetreff! Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String zuLesendeEmailBetreff;
	
	/**
	 * Like zuLesendeEmailBetreff, this stays fully serializable and is not merged with
	 * alleEmailInhalt.
	 */
	@Deprecated
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Ersetzt durch: alleEmailInhalt! Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String zuLesendeEmailInhalt;
	
	/**
	 * This is the current replacement for zuLesendeEmailBetreff and is stored independently of it.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType(" Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String alleEmailBetreff;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String alleEmailInhalt;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Betreff der Email zur Externen Bearbeitung.")
	private String externEmailBetreff;
	
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Inhalt der Email zur Externen Bearbeitung.")
	private String externEmailInhalt;

	/**
	 * Only this first signed-documents mail has subject and text fields here; no later mail is
	 * configured by this class.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Betreff der ersten Email, die die unterschriebenen Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String unterschriebenEmailBetreff;

	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Inhalt der ersten Email, die die unterschriebenen Dokumente enthält. In dem String können mehrere Variable verwendet werden.")
	private String unterschriebenEmailInhalt;

	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Betreff der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String mustbereadEmailBetreff;

	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Inhalt der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.")
	private String mustbereadEmailInhalt;
	
	/**
	 * This is the only field whose documentation annotation carries a since attribute.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType(value = "Dieser Wert legt fest, ob Emails einen Link zum Download der Dokumente enthalten sollen, anstelle der Dokumente selbst im Anhang.", since = "2.3")
	private Boolean documentEmailDownload;	

	/**
	 * The declared type is ArrayList, so Jackson creates an ArrayList and the setter accepts only
	 * that type. NON_NULL excludes only null, so an empty list is written as [] while a null list
	 * is omitted. A round trip therefore keeps "replace with no roles" apart from "keep existing
	 * roles". The "*" wildcard and any duplicates are stored as plain elements, and the Lombok
	 * getter returns the list itself, so callers can modify it in place.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen Unterschriftsrollen mit der primären (Berater oder angemeldeter Hauptbenutzer mit dauerhaften Pairingmöglichkeiten) Unterschriftsmethode geleistet werden sollen. Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld mit null übergeben, werden die bereits beim Erstellen der Session definierten Felder verwendet. Wird ein leeres Array übegeben, werden die vorherigen Rollen überschrieben.")
	private ArrayList<String> rollenZuPrimaerUnterschrift;

	/**
	 * The same null-versus-empty rules apply as for the primary list. Nothing here checks overlap,
	 * so one role may appear in both lists.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen Unterschriftsrollen mit der sekundären (Kunde oder ähnliches) Unterschriftsmethode geleistet werden sollen. Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld mit null übergeben, werden die bereits beim Erstellen der Session definierten Felder verwendet. Wird ein leeres Array übegeben, werden die vorherigen Rollen überschrieben.")
	private ArrayList<String> rollenZuSekundaerUnterschrift;

	/**
	 * The field starts null, not false. The documented default of false holds only where the
	 * reader treats null as false.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@DocumentedType("Legt fest, ob das Pairing des Beraterhandys nur die Session gilt. Default ist false.")
	private Boolean beraterPairingTemporary;
	
}
