/*
 * Carries the per-session configuration a client sends as JSON: titles, callback addresses, mail
 * and SMS recipients and templates, feature switches, watermark overrides, free-form extra values,
 * optional binary data and the list of documents. The class has no logic of its own. Lombok's
 * @Data generates getters, setters, equals, hashCode and a constructor, and @ToString restricts
 * the printed text to the field names listed above the class. Because no methods are declared
 * here, any abstract methods of the three implemented interfaces must be met by those generated
 * accessors. Jackson binds through the accessors, drops null fields on output because of the
 * class-level NON_NULL, and writes byte[] blobData as a Base64 string. Most switches are Boolean
 * wrappers, so an absent key stays null and can be told apart from an explicit false.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.is2.sign.service.rest.interfaces.DocumentDeliveryInformationInterface;
import de.is2.sign.service.rest.interfaces.SignaturePossibilitiesInterface;
import de.is2.sign.service.rest.interfaces.SignatureRolesForSingleUserModeInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.ToString;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Konfigurationsinformation für inSign
 *
 *
 */
@DocumentedType(value = "Konfigurationsinformation für ein Vorgang")

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@ToString(of = {
        "displayname",
        "displaycustomer",
        "callbackURL",
        "callbackURLForAbschliessen",
        "serverSidecallbackURL",
        "emailEmpfaenger",
        "emailEmpfaengerReadOnly",
        "emailEmpfaengerKopie",
        "emailEmpfaengerBCC",
        "empfaengerSMS",
        "empfaengerExtern",
        "empfaengerReadOnlyExtern",
        "empfaengerCCExtern",
        "empfaengerBCCExtern",
        "empfaengerSMSExtern",
        "zuLesendeEmailBetreff",
        "zuLesendeEmailInhalt",
        "alleEmailBetreff",
        "alleEmailInhalt",
        "externEmailBetreff",
        "externEmailInhalt",
        "unterschriebenEmailBetreff",
        "unterschriebenEmailInhalt",
        "mustbereadEmailBetreff",
        "mustbereadEmailInhalt",
        "tanEmailInhalt",
        "tanSMSText",
        "aushaendigenPflicht",
        "pdfEditorOnly",
        "documents",
        "foruser",
        "userFullName",
        "userEmail",
        "uploadEnabled",
        "photoUploadEnabled",
        "photoUploadType",
        "tanEmailBetreff",
        "externalPropertiesURL",
        "nameDesBeratenenKunden",
        "smsVersandEnabled",
        "muendlicheTANUebermittlung",
        "sendMAILbestaetigungberater",
        "upadSupport",
        "appSupport",
        "applosPerTouch",
        "applosPerSms",
        "applosPerSmsEmpfaenger",
        "applosPerEmail",
        "applosPerEmailEmpfaenger",
        "appKundeSupport",
        "applosKundePerSms",
        "applosKundePerSmsEmpfaenger",
        "applosKundePerEmail",
        "applosKundePerEmailEmpfaenger",
        "applosMailText",
        "applosMailBetreff",
        "applosSmsText",
        "applosKundeMailText",
        "applosKundeMailBetreff",
        "applosKundeSmsText",
        "applosLink",
        "applosAppendLink",
        "showHinweisExitNichtFertig",
        "offlineEnabled",
        "externEnabled",
        "documentEmailDownload",
        "embedBiometricData",
        "showHiddenSignatures",
        "watermarkDocuments",
        "watermarkContent",
        "watermarkColor",
        "watermarkBorder",
        "watermarkFont",
        "watermarkSize",
        "watermarkPosition",
        "watermarkPages",
        "watermarkOrientation",
        "additionalValues",
        "blobData",
        "mtanRecipient",
        "mtanEnabled",
        "VorgangsVerwaltungEnabled",
        "burgerExit",
        "guiProperties",
        "unterschriftenRollenbasiertAktiv",
        "rollenZuPrimaerUnterschrift",
        "rollenZuSekundaerUnterschrift",
        "aushaendigenBestaetigungspflicht",
        "beraterPairingTemporary",
        "beraterFocusSigField",
        "customerFocusSigField",
        "anhangVerschluesseln"
})
public class JSONConfigureSession implements Serializable,
        SignaturePossibilitiesInterface, DocumentDeliveryInformationInterface, SignatureRolesForSingleUserModeInterface {

    // Fixed stamp for Java serialization. Changing it makes streams written earlier fail with
    // InvalidClassException. Adding a field while keeping it lets old streams load, with the new
    // field left at its type default. Field initializers do not run on deserialization, so
    // documents would then be null rather than an empty list.
    private static final long serialVersionUID = 1l;

    // Hibernate's @NotEmpty rejects null and "" but accepts a value of only spaces. It is the only
    // string here with a constraint beyond @NotNull. The @ToString list refers to fields by name,
    // so a renamed or added field needs the list updated, or it silently drops out of toString.
    @NotEmpty
    @DocumentedType(value = "Default-Wert Vorgangsname. Dieser wird gewöhnlich als Titel angezeigt.")
    private String displayname;

    // This field-level NON_NULL has the same value as the class-level one, so the output is the
    // same with or without it. A different inclusion rule for a single field would have to be set
    // at this level.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert Kundenname. Dieser wird zusätzlich zum Titel angezeigt.")
    private String displaycustomer;

    // Kept as a plain string with no URL check, so malformed text passes binding and validation
    // unchanged. Nothing in this class tells a relative form from an absolute one.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Bei Schließen eines Vorgangs wird auf diese Adresse zurück geleitet. Beginnt die URL mit '/' oder '.', wird sie als relativ zu context betrachtet, ansonsten als absolut.")
    private String callbackURL;

    // Handled like callbackURL: no format check, omitted on output when null, and an empty string
    // is kept as given rather than treated as absent.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Nach Fertigstellen eines Vorgangs wird auf diese Adresse zurück geleitet. Beginnt die URL mit '/' oder '.', wird sie als relativ zu context betrachtet, ansonsten als absolut.")
    private String callbackURLForAbschliessen;

    // The lowercase 'c' inside the name carries into
    // getServerSidecallbackURL/setServerSidecallbackURL and from there into the JSON key. Renaming
    // the field renames the key and stops binding the spelling clients send. The @ToString list
    // must be changed to match.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Callback wird serverseitig bei diversen Ereignissen via HTTP-GET aufgerufen. Die Ereignis-ID wird als Request-Parameter 'eventid' angehängt. Ereignis-IDs werden in der Datei insign-rest-api.jar im Enum de.is2.sign.service.rest.ServerSideCallBackEventIDs definiert. Die Session-ID wird als Request-Parameter 'sessionid' angehängt.")
    private String serverSidecallbackURL;

    // Recipient fields are free text. Neither the number of addresses nor a separator is enforced
    // here, so any string binds.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert Email-Empfänger. Falls hier nichts anderes angegeben wird, wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.")
    private String emailEmpfaenger;

    // Lombok names the accessor getEmailEmpfaengerReadOnly, because the "is" prefix applies only
    // to primitive boolean. A missing key leaves null, and auto-unboxing null into a boolean
    // throws NullPointerException, so readers need a null check.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Schaltet die Bearbeitung des Feldes für den Email-Empfänger ein oder aus wenn eine default Email-Adresse angegeben ist.")
    private Boolean emailEmpfaengerReadOnly;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Email-Empfänger (CC). Falls hier nichts anderes angegeben wird, wird der Wert aus der User-Konfiguration (z.B. aus LDAP) oder aus den Properties verwendet.")
    private String emailEmpfaengerKopie;

    // Stored like the visible recipient fields. Keeping it out of any display is not enforced by
    // this class, and toString prints it.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar. Falls hier kein Wert eingetragen wird, wird der Wert aus den Properties verwendet")
    private String emailEmpfaengerBCC;

    // SMS numbers are text, so a leading '+' or leading zeros survive binding. No number format is
    // checked.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert SMS-Empfänger.")
    private String empfaengerSMS;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert Email-Empfänger der externen Bearbeitung.")
    private String empfaengerExtern;

    // The same null-versus-false rule as emailEmpfaengerReadOnly applies to this counterpart for
    // external recipients.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Schaltet die Bearbeitung des Feldes für den Exter-Email-Empfänger ein oder aus wenn eine default Email-Adresse angegeben ist.")
    private Boolean empfaengerReadOnlyExtern;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Email-Empfänger (CC) der externen Bearbeitung.")
    private String empfaengerCCExtern;

    // Bound and printed like the other recipient strings. Nothing ties it to empfaengerExtern
    // being set.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert weitere Extern-Email-Empfänger (BCC). Diese Email ist nicht in der grafischen Oberfläche sichtbar.")
    private String empfaengerBCCExtern;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Default-Wert SMS-Empfänger der externen Bearbeitung.")
    private String empfaengerSMSExtern;

    // @Deprecated does not affect binding: Jackson still reads and writes this key next to
    // alleEmailBetreff. Nothing here copies one into the other or decides which one wins when both
    // arrive.
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Ersetzt durch: alleEmailBetreff! Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String zuLesendeEmailBetreff;

    // Same as zuLesendeEmailBetreff: still bound, and it coexists with alleEmailInhalt with no
    // precedence rule in this class.
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Ersetzt durch: alleEmailInhalt! Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String zuLesendeEmailInhalt;

    // Templates are stored verbatim. The variables the description mentions are not substituted
    // here, and the leading space in the description text does not touch the value.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = " Betreff der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String alleEmailBetreff; 

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email, die alle Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String alleEmailInhalt;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Betreff der Email zur Externen Bearbeitung.")
    private String externEmailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email zur Externen Bearbeitung.")
    private String externEmailInhalt;

    // Subject and body are separate fields with no pairing check, so either can arrive without the
    // other.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Betreff der ersten Email, die die unterschriebenen Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String unterschriebenEmailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der ersten Email, die die unterschriebenen Dokumente enthält. In dem String können mehrere Variable verwendet werden.")
    private String unterschriebenEmailInhalt;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Betreff der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String mustbereadEmailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email, die die Pflicht-Dokumente enthält. Im String können mehrere Variable verwendet werden.")
    private String mustbereadEmailInhalt;

    // TAN templates are raw text. No placeholder presence or length is verified here.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der Email, die die Transaktionsnummer enthält.")
    private String tanEmailInhalt;

    // SMS text length is not limited in this class, so an overlong text binds without error.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Inhalt der SMS, die die Transaktionsnummer enthält.")
    private String tanSMSText;

    // Null, true and false are three distinct states. A reader that treats null as false loses the
    // difference between "not sent" and "explicitly off".
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob das Aushändigen der Dokumente Pflicht ist.")
    private Boolean aushaendigenPflicht;

    // Deprecated but still bound from JSON and printed by toString.
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob die Drehscheibe angezeigt wird (false) oder ob die Dokumente sofort in den PDF-Editor geladen werden (true).")
    private Boolean pdfEditorOnly;

    // Starts as an empty list, so a request without the key passes @NotNull with zero documents.
    // An explicit "documents": null goes through the setter and then fails @NotNull. @Valid makes
    // the validator check each JSONConfigureDocument's own constraints too.
    @NotNull
    @Valid
    @DocumentedType(value = "Die Liste der Dokumente für diesen Vorgang.")
    private Collection<JSONConfigureDocument> documents = new ArrayList<JSONConfigureDocument>();

    // Only @NotNull, so "" passes validation, unlike displayname. For example, {"foruser": ""} is
    // valid and {} is not.
    @NotNull
    @DocumentedType(value = "Der Benutzer, für den dieser Vorgang bestimmt ist. Nur dieser Benutzer kann später auf den Vorgang zugreifen.")
    private String foruser;

    // Optional display text with no constraint. Null is omitted from output.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Voller Name des Users, wie er in der GUI angezeigt und evtl. in Emails genannt wird. Der Wert aus dieser Schnittstelle wird nur verwendet, falls der User in den Einstellungen noch keinen Wert dafür gesetzt hat.")
    private String userFullName;

    // Stored as given with no address format check.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Email des Users (Berater). Dieser wird nur verwendet, falls kein expliziter Wert für „empfaengerCC“ angegeben wird. Diese Email wird ggf. in der GUI im Header angezeigt. Der Wert aus dieser Schnittstelle wird nur verwendet, falls der User in den Einstellungen noch keinen Wert dafür gesetzt hat.")
    private String userEmail;

    // A per-session switch stored independently. No other field in this class is consulted when it
    // is set.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Upload von Dokumenten für diesen Vorgang erlaubt ist. Wirkt nur, falls auch in inSign uploadenabled konfiguriert ist.")
    private Boolean uploadEnabled;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Upload von Fotos für den Vorgang erlaubt ist.")
    private Boolean photoUploadEnabled;

    // Free string rather than an enum, so an unknown value binds without error. Only the code
    // reading it can reject it.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob ein Foto als eigenes Dokument zur Session hinzugefügt werden soll oder als eigene Seite an das aktive Dokument.")
    private String photoUploadType;

    // Pairs with tanEmailInhalt, but neither requires the other here.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Betreff der Email, die die Transaktionsnummern enthält.")
    private String tanEmailBetreff;

    // Kept as a string. No loading or checking of the referenced file happens in this class.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Hier wird ein externes Property File übergeben, welches CSS-Variablen und sonstige Strings enthält.")
    private String externalPropertiesURL;

    // Separate from displaycustomer, and nothing here copies one into the other.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Name des beratenen Kunden.")
    private String nameDesBeratenenKunden;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob die Transaktionsnummer per SMS versendet wird.")
    private Boolean smsVersandEnabled;

    // Stored as a Boolean per session. Null means the request did not set it, which is distinct
    // from an explicit false.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob die Vorgangsnummer dem Kunden mündlich mitgeteilt werden muss. D.h. das Kennwort, um Dokumente extern bearbeiten zu können, wird nicht per Email oder SMS übermittelt, sondern nur in einem Dialog-Fenster angezeigt, das den Berater anweist, es dem Kunden mündlich zu übermitteln. Überschreibt den globalen Wert sendtan.muendlich per Vorgang.")
    private Boolean muendlicheTANUebermittlung;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater eine Email erhält, sobald der Kunde den Vorgang extern abgeschlossen hat.")
    private Boolean sendMAILbestaetigungberater;

    // Null means the key was absent, which a reader can tell apart from an explicit false.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert erlaubt, die Unterschrift per U-Pad zu leisten. Wenn dieser Wert nicht gesetzt wird, gilt der Wert upad.support in insign.properties.")
    private Boolean upadSupport;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert erlaubt dem Berater, die Unterschrift per inSign-App zu leisten.")
    private Boolean appSupport;

    // The precedence the description claims over the other signing options is not applied in this
    // class. All the switches are stored side by side.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater für eine Unterschrift ohne inSign-App direkt auf seinem Gerät unterschreibt. Ist dieses Flag 'true', übersteuert es alle Unterschriftsmöglichkeiten vom Berater.")
    private Boolean applosPerTouch;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.")
    private Boolean applosPerSms;

    // Not required when applosPerSms is true, because no cross-field validation exists here. Both
    // can be set independently.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Telefonnummer des Beraters für Unterschrift ohne inSign-App per SMS.")
    private String applosPerSmsEmpfaenger;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Berater für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.")
    private Boolean applosPerEmail;

    // Same as the SMS target: optional even when applosPerEmail is true.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Adresse des Beraters für Unterschrift ohne inSign-App.")
    private String applosPerEmailEmpfaenger;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert erlaubt dem Kunden, die Unterschrift per inSign-App zu leisten.")
    private Boolean appKundeSupport;

    // The customer-side flags mirror the adviser-side ones but are stored separately, and neither
    // side falls back to the other here.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per SMS benachrichtigt werden soll.")
    private Boolean applosKundePerSms;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Telefonnummer des Kunden für Unterschrift ohne inSign-App per SMS.")
    private String applosKundePerSmsEmpfaenger;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Kunde für Unterschrift ohne inSign-App per E-Mail benachrichtigt werden soll.")
    private Boolean applosKundePerEmail;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Adresse des Kunden für Unterschrift ohne inSign-App.")
    private String applosKundePerEmailEmpfaenger;

    // Holds raw template text including the $-tokens and any HTML. Replacing the tokens and
    // appending the link happen outside this class.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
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

    // Uses the same token set as applosMailText. No token is required to be present.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
            + "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosMailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
            + "Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. "
            + "Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
    private String applosSmsText;

    // Separate from the adviser's applosMailText. A missing customer text is not filled from the
    // adviser text in this class.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Text für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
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

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "E-Mail-Betreff für die E-Mail in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
            + "Hier können die gleichen Variablen wie bei dem Flag \"applosMailText\" verwendet werden.")
    private String applosKundeMailBetreff;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "SMS-Text für die SMS in welcher der Link für das Unterschreiben ohne inSign-App enthalten ist.<br>"
            + "Es stehen die gleichen Variablen wie bei dem Flag \"applosMailText\" zu verfügung. "
            + "Auch die Regeln bezüglich des Links sind wie bei dem Flag \"applosMailText\"")
    private String applosKundeSmsText;

    // Free string, so the required URL shape from the description is not checked. A value without
    // $PairingCode binds without error.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Der Link zum Unterschreiben ohne inSign-App.<br>"
            + "Wenn das Flag \"applosAppendLink\" auf true steht so wird der Wert des Flags \"applosLink\" an das Ende der E-Mail oder der SMS angehängt.<br>"
            + "Der Defaultwert ist \"&lt;a style=\"font-family: sans-serif, 'Helvetica Neue', Helvetica, Arial; font-size:10pt;\" href=\"$RootUrl/signapp?code=$PairingCode\"&gt;Klicken Sie diesen Link, um mit der elektronischen Unterschrift zu beginnen.&lt;/a&gt;\".<br>"
            + "Wenn dieser Wert verändert werden sollte so muss man für die URL folgende Form beachten.<br>"
            + "\"[Pfad zur inSign-Installation]/signapp?code=$PairingCode\" z.B. http://example.com/insign/signapp?code=$PairingCode.")
    private String applosLink;

    // The field starts as null, not true. A reader that treats null as false gets the opposite of
    // the described default.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Wert des Flags \"applosLink\" an das Ende der E-Mail oder der SMS angehängt werden soll.<br>"
            + "Der Defaultwert ist true. Sollte dieser Wert auf false geändert werden so muss im Text des Flags \"applosMailText\" oder des Flags \"applosSmsText\" der Link enthalten sein.")
    private Boolean applosAppendLink;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob beim Schließen des Vorgangs ein Hinweisdialog angezeigt wird, wenn der Vorgang noch nicht abgeschlossen werden kann, z.B. durch noch fehlende Unterschriften.")
    private Boolean showHinweisExitNichtFertig;

    // Deprecated but still bound and printed. No relation to VorgangsVerwaltungEnabled is enforced
    // here.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob Vorgänge in den Offline-Modus übergeben werden können.")
    @Deprecated
    private Boolean offlineEnabled;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob Vorgänge zur externen Bearbeitung übergeben werden können.")
    private Boolean externEnabled;

    // The since attribute belongs to the DocumentedType annotation and does not affect JSON
    // binding or validation.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob Emails einen Link zum Download der "
            + "Dokumente enthalten sollen, anstelle der Dokumente selbst im Anhang.", since = "2.3")
    private Boolean documentEmailDownload;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob biometrische Unterschriftsdaten in per Email versandten PDF-Dateien eingebettet werden dürfen. Überschreibt ggf. den über die globalen Einstellungen festgelegten Wert (Siehe Property pdf.embedBiometricData).")
    private Boolean embedBiometricData;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob versteckte Signaturfelder im Editor und im fertigen PDF angezeigt werden sollen.")
    private Boolean showHiddenSignatures;

    // One string, not a list. For example, "doc1,doc2" is stored as-is and split only by whatever
    // reads it. An empty string stays empty rather than null.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Komma getrennte Liste von Dokument-IDs in welche die Watermarks ein gestempelt werden sollen. Falls der Wert leer ist, wird überall eingestempelt.")
    private String watermarkDocuments;
    // The watermark overrides are all Strings, even those that look numeric. With Jackson's
    // default scalar coercion, a JSON number such as 20 binds as "20".
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.content' aus den globalen Properties.")
    private String watermarkContent;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.color' aus den globalen Properties.")
    private String watermarkColor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.border' aus den globalen Properties.")
    private String watermarkBorder;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.font' aus den globalen Properties.")
    private String watermarkFont;
    // Size is text, not a number, so no range is checked. "abc" binds as easily as "12".
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.size' aus den globalen Properties.")
    private String watermarkSize;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.position' aus den globalen Properties.")
    private String watermarkPosition;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.pages' aus den globalen Properties.")
    private String watermarkPages;
    // Optional like the other overrides. Null leaves the key out of output, and an empty string is
    // kept and written.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Überschreibt den Wert 'watermark.Orientation' aus den globalen Properties.")
    private String watermarkOrientation;

    // Jackson fills Object values with its default untyped mapping: nested objects become maps,
    // arrays become lists, and numbers become Integer, Long, Double and similar types. Java
    // serialization of the whole instance throws NotSerializableException if any stored value is
    // not Serializable.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Zusätzliche Werte für besondere Customizings")
    private Map<String,Object> additionalValues;
    
    //im base64 format
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Optionale BLOB-Daten")
    private byte[] blobData;

    // Stored as free text. No check ties it to mtanEnabled.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "SMS Empfänger Rufnummer für MTAN. Wird diese nicht übergeben und ist mtanRecipientDynamicEnabled=false, so wird das mTan Verfahren abgeschaltet.")
    private String mtanRecipient;

     // Independent of mtanRecipient in this class, so true with no recipient is accepted.
     @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob der Nutzer die Mtan Funktion benutzen kann.")
    private Boolean mtanEnabled;
     
    // The capital first letter carries into
    // getVorgangsVerwaltungEnabled/setVorgangsVerwaltungEnabled. The JSON key follows the mapper's
    // naming of those accessors, so check the emitted key before renaming. The described switching
    // off of offlineEnabled and externEnabled is not done in this class.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Dieser Wert legt fest, ob Berater auf die Vorgangsverwaltung zugreifen können. Ist der Wert false "
                + "werden offlineEnabled und externEnabled auch mit deaktiviert")
    private Boolean VorgangsVerwaltungEnabled;

    // A plain label string. An empty value is kept, not replaced.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Name des \"Exit\"-Buttons im PDF-Editor")
    private String burgerExit;

    // Declared as the concrete HashMap, so the generated setter accepts only a HashMap and Jackson
    // builds one. Values follow the same untyped mapping and serialization rule as
    // additionalValues.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "GuiProperties")
    private HashMap<String, Object> guiProperties;

    // Only a switch. The role lists below are stored whether or not it is true, and nothing here
    // validates their contents.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Legt fest, ob beim Klick auf eine Unterschrift die Rolle in den Metainformationen der Unterschrift "+
    "ausgewertet werden und sich direkt das Unterschriftsmedium der entsprechenden Rolle geöffnet werden soll.")
    private Boolean unterschriftenRollenbasiertAktiv;

    /**
     * Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen Unterschriftsrollen
     * mit der primären (Berater oder angemeldeter Hauptbenutzer mit dauerhaften Pairingmöglichkeiten)
     * Unterschriftsmethode geleistet werden sollen. Ein * kann hier als Wildcard verwendet werden, für
     * alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld leer gelassen, wird hier
     * die Default Rolle Berater verwendet.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen " +
     "Unterschriftsrollen mit der primären (Berater oder angemeldeter Hauptbenutzer mit dauerhaften Pairingmöglichkeiten) " +
     "Unterschriftsmethode geleistet werden sollen. Ein * kann hier als Wildcard verwendet werden, für alle Rollen, die sonst nicht "+
     "zugeordnet werden können. Wird das Feld leer gelassen, wird hier die Default Rolle Berater verwendet.")
    private ArrayList<String> rollenZuPrimaerUnterschrift;

    /**
     * Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen Unterschriftsrollen
     * mit der sekundären (Kunde oder ähnliches) Unterschriftsmethode geleistet werden sollen. Ein * kann hier als Wildcard verwendet
     * werden, für alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld leer gelassen, wird hier die
     * Default Rolle Kunde verwendet.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Wenn das Kennzeichen unterschriftenRollenbasiertAktiv aktiv ist, gibt dieses Flag an, welche technischen "
    + "Unterschriftsrollen mit der sekundären (Kunde oder ähnliches) Unterschriftsmethode geleistet werden sollen. Ein * kann hier als "
    + "Wildcard verwendet werden, für alle Rollen, die sonst nicht zugeordnet werden können. Wird das Feld leer gelassen, wird hier "
    + "die Default Rolle Kunde verwendet.")
    private ArrayList<String> rollenZuSekundaerUnterschrift;

    // Independent of aushaendigenPflicht in this class. Both can be set in any combination.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Legt fest, ob beim Aushändigen von Pflichtdokumenten zusätzlich eine Bestätigung vom Benutzer " +
    "erforderlich ist, bevor mit dem Unterschreiben angefangen werden kann.")
    private Boolean aushaendigenBestaetigungspflicht;

    /**
     * Legt fest, ob das Pairing des Beraterhandys nur die Session gilt. Default ist false.
     *
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Legt fest, ob das Pairing des Beraterhandys nur die Session gilt. Default ist false.")
    private Boolean beraterPairingTemporary;

    // Adviser and customer focus flags are separate fields, and one does not imply the other.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value="navigiert zu erstem Unterschriftsfeld bei USER Berater")
    private Boolean beraterFocusSigField;

    // Null when absent, distinct from false.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value="navigiert zu erstem Unterschriftsfeld bei USER Kunde")
    private Boolean customerFocusSigField;
    
    // A three-state Boolean like the other switches. Null means the request left it unset.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DocumentedType(value = "Sollen E-Mail-Anhänge als ZIP-Datei versendet werden? Alternative ist das unverschlüsselte Versenden der Dateien oder die Verschlüsselung durch ein PDF-User-Passwort. (Per Session, analoges Property zu mail.zip)")
    private Boolean anhangVerschluesseln;
}
