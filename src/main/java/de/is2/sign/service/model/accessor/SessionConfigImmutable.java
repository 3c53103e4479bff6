/*
 * Holds the signing service's application-wide settings as one Spring singleton. Flags, limits,
 * recipient defaults and timestamp styling are injected from properties through @Value. Mail
 * subject and body templates are read from the MessageSource in init and cached in fields, and the
 * getters only return the cached values. As a PropertyReloadingWatcher, propertiesRealoded re-runs
 * init, which refreshes the cached message texts but none of the @Value fields. The date and time
 * formats for the process list are looked up on every call with the caller's locale instead of
 * being cached.
 */
package de.is2.sign.service.model.accessor;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.ISessionDAO;

import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Container für beim Start der Anwendung initialisierte aber zur Laufzeit im Wesentlichen
 * unveränderliche Einstellungen.
 * Die Werte stammen aus den Properties bzw. der MessageSource.
 */
@Component
@Scope("singleton")
public class SessionConfigImmutable implements ISessionConfigImmutable, PropertyReloadingWatcher {
	@Value("${devMode}")
	private boolean devMode;
	
	@Value("${embeddedMode}")
	private boolean embeddedMode;
	
	/**
	 * Flags from here down are injected once when the bean is created; a later property reload
	 * does not change them, because propertiesRealoded only calls init.
	 */
	@Value("${gui.fertigbutton.skipModalDialog}")
	private boolean skipModalDialogFertig;
	
	@Value("${gui.skipHinweisExtern}")
	private boolean skipHinweisExtern;
	
	@Value("${gui.noGPS}")
	private boolean noGPS;
	
	@Value("${session.einverstaendnis}")
	private boolean einverstaendnisRequired;
	
	@Value("${session.sendSessionidToCallback}")
	private boolean sendSessionidToCallback;
	
	@Value("${upload.enabled}")
	private boolean uploadEnabled;
	
	/**
	 * A primitive int, so the byte limit it holds can be at most Integer.MAX_VALUE, about 2 GiB.
	 */
	@Value("${upload.sizelimit.bytes}")
	private int uploadSizeLimit;
	
	/**
	 * Sollte nach dem Öffnen eines Unterschriftsfeldes mit dem nächsten offenen
	 * Feld fortgefahren werden?
	 */
	@Value("${gui.onnextopentosign}")
	private boolean onNextOpenToSign;
	
	/**
	 * Whether the next signature field is opened after signing.
	 */
	@Value("${gui.afterSignOpenNextSignatureField}")
	private boolean afterSignOpenNextSignatureField;
	
	/**
	 * Read by the getter isLeavePageWarning; init never touches it.
	 */
	@Value("${gui.leavepagewarning}")
	private boolean leavePageWarning;
	
	@Value("${workflow.skipsummary}")
	private boolean skipSummary;
	
	/**
	 * Steuert die Anzeige des Fortschritts.
	 */
	@Value("${gui.progress.enabled}")
	private boolean showProgress;
	
	/**
	 * Hinweis vor dem Speichern zeigen, falls alle Unterschriften bereits geleistet wurden.
	 */
	@Value("${gui.hint.allsigned}")
	private boolean showHintSave;
	
	/**
	 * Verwendet für den Footer ob Dokument Identifier angezeigt werden sollen.
	 */
	@Value("${gui.docInfoFooter.enabled}")
	private boolean showInfoFooter;
	
	/**
	 * Steuert die Anzeige des Dokumentstatus-Icons.
	 */
	@Value("${gui.docStateIcon.enabled}")
	private boolean showStateIcon;
	
	/**
	 * Freischaltung der Nutzung von mTAN
	 */
	@Value("${mtan.enabled}")
	private Boolean mtanEnabled;
	
	/**
	 * Setting to enable Recipient entering for dynamic MTANs
	 */
	@Value("${mtan.recipient.dynamic.enabled}")
	private boolean mtanRecipientDynamicEnabled;
	
	/**
	 * Last of the GUI flags; mtanEnabled above it is the only flag in this group declared as a
	 * Boolean wrapper.
	 */
	@Value("${gui.disableMonitorChoice}")
	private boolean disableMonitorChoice;
	
	private String sendmailErgaenzungFotoPerPost;
	
	private String sendmailErgaenzungFotoPerFax;
	
	private String sendmailErgaenzungFotoPerSmartphone;
	
	private String defaultSubjectExtern;
	
	private String defaultSubjectExternBack;
	
	private String defaultSubjectTAN;
	
	private String defaultSubjectFertig;
	
	private String defaultSubjectMustberead;
	
	private String defaultTextExtern;
	
	private String defaultTextExternBack;
	
	private String defaultTextExternFertigBack;
	
	private String defaultTextTAN;
	
	private String defaultTextTANSMS;
	
	/**
	 * Filled from mail.fertig.text. The NoZip and Download fields next to it hold variants of the
	 * same completion mail, each read under its own message key.
	 */
	private String defaultTextFertig;
	
	private String defaultTextNoZipFertig;
	
	private String defaultTextOrignalunterlagen;
	
	private String defaultTextNoZipOrignalunterlagen;
	
	private String defaultTextMustberead;
	
	private String defaultTextNoZipMustberead;
	
	private String defaultTextMustbereadBestaetigungslink;
	
	private String defaultSubjectOrignalunterlagen;
	
	private String defaultSubjectExternTAN;
	
	private String defaultSubjectExternBackKunde;
	
	private String defaultSubjectExternAbort;
	
	private String defaultTextExternTAN;
	
	private String documentsTextExternTAN;
	
	private String defaultTextOrignalunterlagenDownload;
	
	private String defaultTextMustbereadDownload;
	
	private String defaultTextExternBackKunde;
	
	private String defaultTextExternBackKundeOhneBer;
	
	private String defaultTextExternAbort;
	
	private String defaultTextFertigDownload;
	
	/**
	 * The recipient defaults come in two parallel sets, internal and external (the Extern suffix),
	 * each with to, cc, bcc and a read-only flag.
	 */
	@Value("${mail.recipient.defaultemail}")
	private String defaultEmpfaenger;
	
	/**
	 * A Boolean wrapper like its Extern counterpart, so the getter hands callers an object rather
	 * than a primitive.
	 */
	@Value("${mail.recipient.defaultmail.readonly}")
	private Boolean defaultEmpfaengerReadOnly;
	
	@Value("${mail.recipientcc.defaultemail}")
	private String defaultEmpfaengerCC;
	
	@Value("${mail.recipientbcc.defaultemail}")
	private String defaultEmpfaengerBCC;
	
	/**
	 * The external set below mirrors the internal one above, each field read under its own
	 * property key.
	 */
	@Value("${mail.recipient.extern.defaultemail}")
	private String defaultEmpfaengerExtern;
	
	@Value("${mail.recipient.extern.defaultmail.readonly}")
	private Boolean defaultEmpfaengerReadOnlyExtern;
	
	@Value("${mail.recipientcc.extern.defaultemail}")
	private String defaultEmpfaengerCCExtern;
	
	@Value("${mail.recipientbcc.extern.defaultemail}")
	private String defaultEmpfaengerBCCExtern;
	
	/**
	 * Gültigkeitsdauer eines Pairing-Codes.
	 */
	@Value("${pairingcode.lifetime}")
	private int pairingCodeLifetime;
	
	/**
	 * Anzahl Minuten, nach deren Ablauf die Session abläuft.
	 */
	@Value("${session.expiration_minutes}")
	private Integer expirationTimeoutInMinutes;
	
	/** URL auf die nach Ablauf der Zeit weitergeleitet wird */
	@Value("${session.expiration_url}")
	private String expirationURL;
	
	/**
	 * Read by isUpadSupport; it sits next to upadCommunicationURL, which is injected on its own.
	 */
	@Value("${upad.support}")
	private boolean upadSupport;
	
	@Value("${upad.communication.URL}")
	private String upadCommunicationURL;
	
	// Link zum Issuetracker
	@Value("${issuetracker}")
	private String issuetracker;
	
	/**
	 * The six signature timestamp settings are kept as raw property strings, except the font size,
	 * which is an Integer. Nothing in this class parses or checks them.
	 */
	@Value("${pdf.signature.date.color}") // Schriftfarbe des Signatur-Zeitstempels
	private String signTimestampColor;
	
	@Value("${pdf.signature.date.font}") // Schriftart des Signatur-Zeitstempels
	private String signTimestampFont;
	
	@Value("${pdf.signature.date.fontSize}") // Schriftgroeße des Signatur-Zeitstempels
	private Integer signTimestampFontSize;
	
	@Value("${pdf.signature.date.fontStyle}") // Schriftstil des Signatur-Zeitstempels
	private String signTimestampFontStyle;
	
	@Value("${pdf.signature.date.position}") // Position des Signatur-Zeitstempels
	private String signTimestampPosition;
	
	@Value("${pdf.signature.date.format}") // Format des Signatur-Zeitstempels
	private String signTimestampFormat;
	
	/**
	 * Exposed through isPdfViewSingleDocument.
	 */
	@Value("${pdf.single.document}")
	private boolean pdfViewSingleDocument;
	
	@Value("${gui.help.hideFillOut}")
	private boolean hideHelpFillOut;
	
	@Value("${unterschriften.applos.unpairOnLock}")
	private boolean unpairOnLock;
	
	/**
	 * Kept as the single unparsed property string; getTouchDevices returns it unchanged.
	 */
	@Value("${sign.support.devices}")
	private String touchDevices;
	
	/**
	 * The qualifier picks the bean named sessionDAO when more than one ISessionDAO bean exists.
	 * setSessiondao can replace it afterwards.
	 */
	@Autowired
	@Qualifier("sessionDAO")
	@Transient
	private ISessionDAO sessiondao;
	
	/**
	 * Used both by init, with a fixed locale, and by the two format getters, with the caller's
	 * locale.
	 */
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Not cached, so each call resolves the key anew for the given locale.
	 * MessageSource.getMessage without a default message throws NoSuchMessageException if the key
	 * is not found for that locale or a fallback.
	 */
	public String getVorgangsListeDateFormat(Locale locale) {
		return messageSource.getMessage("vorgangsliste.dateformat", null, locale);
	}
	
	/**
	 * Works like the date format getter, but reads vorgangsliste.timeformat for the same locale.
	 */
	public String getVorgangsListeTimeFormat(Locale locale) {
		return messageSource.getMessage("vorgangsliste.timeformat", null, locale);
	}
	
	@PostConstruct
	protected void init() {
		// The three photo supplement texts for the signed mail, one each for delivery by post, fax
		// and smartphone.
		sendmailErgaenzungFotoPerPost = messageSource.getMessage(
				"sendmail.unterschrieben.ergaenzung.foto.perpost", null, Locale.GERMAN);
		
		sendmailErgaenzungFotoPerFax = messageSource.getMessage(
				"sendmail.unterschrieben.ergaenzung.foto.perfax", null, Locale.GERMAN);
		
		sendmailErgaenzungFotoPerSmartphone = messageSource.getMessage(
				"sendmail.unterschrieben.ergaenzung.foto.smartphone", null, Locale.GERMAN);
		
		// Subject for the original documents mail; its body texts follow further down.
		defaultSubjectOrignalunterlagen = messageSource.getMessage("mail.originaldocs.defaultsubject",
				null, Locale.GERMAN);
		
		// Subjects for mails in the external flow: the initial mail, the TAN mail, replies back,
		// the reply to the customer and the abort.
		defaultSubjectExtern = messageSource.getMessage("mail.extern.subject", null, Locale.GERMAN);
		defaultSubjectExternTAN = messageSource.getMessage("mail.extern.tan.subject", null,
				Locale.GERMAN);
		defaultSubjectExternBack = messageSource.getMessage("mail.extern.back.subject", null,
				Locale.GERMAN);
		defaultSubjectExternBackKunde = messageSource.getMessage("mail.extern.back.kunde.subject", null,
				Locale.GERMAN);
		defaultSubjectExternAbort = messageSource.getMessage("mail.extern.abort.subject", null,
				Locale.GERMAN);
		
		// Subjects for the TAN, completion and must-be-read mails.
		defaultSubjectTAN = messageSource.getMessage("tan.sendbymail.subject", null, Locale.GERMAN);
		defaultSubjectFertig = messageSource.getMessage("mail.fertig.subject", null, Locale.GERMAN);
		defaultSubjectMustberead = messageSource.getMessage("mail.mustbereaddocs.subject", null,
				Locale.GERMAN);
		
		// Each original documents and must-be-read text has a NoZip variant and a Download variant
		// read under separate keys. The Bestaetigungslink text is read under the must-be-read
		// group as well.
		defaultTextOrignalunterlagen = messageSource.getMessage("mail.originaldocs.defaulttext", null,
				Locale.GERMAN);
		defaultTextNoZipOrignalunterlagen = messageSource.getMessage(
				"mail.originaldocs.nozip.defaulttext", null, Locale.GERMAN);
		defaultTextOrignalunterlagenDownload = messageSource.getMessage(
				"mail.originaldocs.download.defaulttext", null, Locale.GERMAN);
		defaultTextMustberead = messageSource.getMessage("mail.mustbereaddocs.text", null,
				Locale.GERMAN);
		defaultTextNoZipMustberead = messageSource.getMessage("mail.mustbereaddocs.nozip.text", null,
				Locale.GERMAN);
		defaultTextMustbereadBestaetigungslink = messageSource.getMessage(
				"mail.mustbereaddocs.bestaetigungslink", null, Locale.GERMAN);
		defaultTextMustbereadDownload = messageSource.getMessage(
				"mail.mustbereaddocs.download.text", null, Locale.GERMAN);
		// Body texts for the external flow; documentsTextExternTAN uses a different key prefix
		// than defaultTextExternTAN.
		defaultTextExtern = messageSource.getMessage("mail.extern.text", null, Locale.GERMAN);
		defaultTextExternTAN = messageSource.getMessage("mail.extern.tan.text", null, Locale.GERMAN);
		documentsTextExternTAN = messageSource.getMessage("mail.extern.document.tan.text", null,
				Locale.GERMAN);
		defaultTextExternBack = messageSource.getMessage("mail.extern.back.text", null, Locale.GERMAN);
		// The Fertig variant of the external reply has its own key, apart from the plain back text
		// above.
		defaultTextExternFertigBack = messageSource.getMessage("mail.extern.back.fertig.text", null,
				Locale.GERMAN);
		defaultTextExternBackKunde = messageSource.getMessage("mail.extern.back.kunde.text", null,
				Locale.GERMAN);
		// The OhneBer variant of the customer reply is a separate key from the plain customer
		// text.
		defaultTextExternBackKundeOhneBer = messageSource.getMessage(
				"mail.extern.back.kunde.ohneBer.text", null, Locale.GERMAN);
		defaultTextExternAbort = messageSource.getMessage("mail.extern.abort.text", null, Locale.GERMAN);
		// The TAN text has a mail variant and an SMS variant, sendbymail and sendbysms.
		defaultTextTAN = messageSource.getMessage("tan.sendbymail.text", null, Locale.GERMAN);
		defaultTextTANSMS = messageSource.getMessage("tan.sendbysms.text", null, Locale.GERMAN);
		// Completion mail bodies, with separate keys for the plain, NoZip and Download variants.
		defaultTextFertig = messageSource.getMessage("mail.fertig.text", null, Locale.GERMAN);
		defaultTextNoZipFertig = messageSource.getMessage("mail.fertig.nozip.text", null, Locale.GERMAN);
		defaultTextFertigDownload = messageSource.getMessage("mail.fertig.download.text", null,
				Locale.GERMAN);
	}
	
	public void propertiesRealoded() {
		init();
	}
	
	/**
	 * The getters from here on return field values without computing anything. For the message
	 * texts that means the state left by the latest init.
	 */
	public boolean isDevMode() {
		return devMode;
	}
	
	public boolean isEmbeddedMode() {
		return embeddedMode;
	}
	
	public boolean isSkipModalDialogFertig() {
		return skipModalDialogFertig;
	}
	
	public boolean isSkipHinweisExtern() {
		return skipHinweisExtern;
	}
	
	public boolean isNoGPS() {
		return noGPS;
	}
	
	public boolean isEinverstaendnisRequired() {
		return einverstaendnisRequired;
	}
	
	public boolean isSendSessionidToCallback() {
		return sendSessionidToCallback;
	}
	
	public boolean isUploadEnabled() {
		return uploadEnabled;
	}
	
	/**
	 * Returns the limit in bytes, as the property key upload.sizelimit.bytes says.
	 */
	public int getUploadSizeLimit() {
		return uploadSizeLimit;
	}
	
	public boolean isOnNextOpenToSign() {
		return onNextOpenToSign;
	}
	
	public boolean isAfterSignOpenNextSignatureField() {
		return afterSignOpenNextSignatureField;
	}
	
	public boolean isLeavePageWarning() {
		return leavePageWarning;
	}
	
	public boolean isSkipSummary() {
		return skipSummary;
	}
	
	public boolean isShowProgress() {
		return showProgress;
	}
	
	public boolean isShowHintSave() {
		return showHintSave;
	}
	
	public boolean isShowInfoFooter() {
		return showInfoFooter;
	}
	
	public boolean isShowStateIcon() {
		return showStateIcon;
	}
	
	/**
	 * Returns the Boolean wrapper rather than a primitive, so a caller using it in a condition
	 * unboxes it.
	 */
	public Boolean getMtanEnabled() {
		return mtanEnabled;
	}
	
	public boolean isMtanRecipientDynamicEnabled() {
		return mtanRecipientDynamicEnabled;
	}
	
	public boolean isDisableMonitorChoice() {
		return disableMonitorChoice;
	}
	
	/**
	 * The three photo supplement getters return the German texts cached by init.
	 */
	public String getSendmailErgaenzungFotoPerPost() {
		return sendmailErgaenzungFotoPerPost;
	}
	
	public String getSendmailErgaenzungFotoPerFax() {
		return sendmailErgaenzungFotoPerFax;
	}
	
	public String getSendmailErgaenzungFotoPerSmartphone() {
		return sendmailErgaenzungFotoPerSmartphone;
	}
	
	/**
	 * Returns null if called before init has run.
	 */
	public String getDefaultSubjectExtern() {
		return defaultSubjectExtern;
	}
	
	public String getDefaultSubjectExternBack() {
		return defaultSubjectExternBack;
	}
	
	public String getDefaultSubjectTAN() {
		return defaultSubjectTAN;
	}
	
	public String getDefaultSubjectFertig() {
		return defaultSubjectFertig;
	}
	
	public String getDefaultSubjectMustberead() {
		return defaultSubjectMustberead;
	}
	
	public String getDefaultTextExtern() {
		return defaultTextExtern;
	}
	
	public String getDefaultTextExternBack() {
		return defaultTextExternBack;
	}
	
	public String getDefaultTextExternFertigBack() {
		return defaultTextExternFertigBack;
	}
	
	public String getDefaultTextTAN() {
		return defaultTextTAN;
	}
	
	public String getDefaultTextTANSMS() {
		return defaultTextTANSMS;
	}
	
	public String getDefaultTextFertig() {
		return defaultTextFertig;
	}
	
	public String getDefaultTextNoZipFertig() {
		return defaultTextNoZipFertig;
	}
	
	public String getDefaultTextOrignalunterlagen() {
		return defaultTextOrignalunterlagen;
	}
	
	public String getDefaultTextNoZipOrignalunterlagen() {
		return defaultTextNoZipOrignalunterlagen;
	}
	
	public String getDefaultTextMustberead() {
		return defaultTextMustberead;
	}
	
	public String getDefaultTextNoZipMustberead() {
		return defaultTextNoZipMustberead;
	}
	
	public String getDefaultTextMustbereadBestaetigungslink() {
		return defaultTextMustbereadBestaetigungslink;
	}
	
	public String getDefaultSubjectOrignalunterlagen() {
		return defaultSubjectOrignalunterlagen;
	}
	
	public String getDefaultSubjectExternTAN() {
		return defaultSubjectExternTAN;
	}
	
	public String getDefaultSubjectExternBackKunde() {
		return defaultSubjectExternBackKunde;
	}
	
	public String getDefaultSubjectExternAbort() {
		return defaultSubjectExternAbort;
	}
	
	public String getDefaultTextExternTAN() {
		return defaultTextExternTAN;
	}
	
	public String getDocumentsTextExternTAN() {
		return documentsTextExternTAN;
	}
	
	public String getDefaultTextOrignalunterlagenDownload() {
		return defaultTextOrignalunterlagenDownload;
	}
	
	public String getDefaultTextMustbereadDownload() {
		return defaultTextMustbereadDownload;
	}
	
	public String getDefaultTextExternBackKunde() {
		return defaultTextExternBackKunde;
	}
	
	public String getDefaultTextExternBackKundeOhneBer() {
		return defaultTextExternBackKundeOhneBer;
	}
	
	public String getDefaultTextExternAbort() {
		return defaultTextExternAbort;
	}
	
	public String getDefaultTextFertigDownload() {
		return defaultTextFertigDownload;
	}
	
	/**
	 * The internal recipient defaults; the Extern getters further down return the external set.
	 */
	public String getDefaultEmpfaenger() {
		return defaultEmpfaenger;
	}
	
	/**
	 * Returns the Boolean wrapper as injected.
	 */
	public Boolean getDefaultEmpfaengerReadOnly() {
		return defaultEmpfaengerReadOnly;
	}
	
	public String getDefaultEmpfaengerCC() {
		return defaultEmpfaengerCC;
	}
	
	public String getDefaultEmpfaengerBCC() {
		return defaultEmpfaengerBCC;
	}
	
	/**
	 * External recipient defaults, injected from the mail.recipient*.extern keys.
	 */
	public String getDefaultEmpfaengerExtern() {
		return defaultEmpfaengerExtern;
	}
	
	public Boolean getDefaultEmpfaengerReadOnlyExtern() {
		return defaultEmpfaengerReadOnlyExtern;
	}
	
	public String getDefaultEmpfaengerCCExtern() {
		return defaultEmpfaengerCCExtern;
	}
	
	public String getDefaultEmpfaengerBCCExtern() {
		return defaultEmpfaengerBCCExtern;
	}
	
	/**
	 * Overrides the ISessionConfigImmutable method. The unit of the lifetime is not defined here
	 * and comes only from the property value.
	 */
	@Override
	public int getPairingCodeLifetime() {
		return pairingCodeLifetime;
	}
	
	/**
	 * Minutes as an Integer wrapper, injected from session.expiration_minutes.
	 */
	public Integer getExpirationTimeoutInMinutes() {
		return this.expirationTimeoutInMinutes;
	}
	
	/**
	 * Read from session.expiration_url and returned as written in the property.
	 */
	public String getExpirationURL() {
		return expirationURL;
	}
	
	public boolean isUpadSupport() {
		return upadSupport;
	}
	
	public String getUpadCommunicationURL() {
		return upadCommunicationURL;
	}
	
	public String getIssuetracker() {
		return issuetracker;
	}
	
	/**
	 * The timestamp getters pass the raw property values through without conversion.
	 */
	public String getSignTimestampColor() {
		return signTimestampColor;
	}
	
	public String getSignTimestampFont() {
		return signTimestampFont;
	}
	
	/**
	 * Integer wrapper for the font size; the other timestamp settings are Strings.
	 */
	public Integer getSignTimestampFontSize() {
		return signTimestampFontSize;
	}
	
	public String getSignTimestampFontStyle() {
		return signTimestampFontStyle;
	}
	
	public String getSignTimestampPosition() {
		return signTimestampPosition;
	}
	
	public String getSignTimestampFormat() {
		return signTimestampFormat;
	}
	
	/**
	 * Returns the pdf.single.document flag.
	 */
	public boolean isPdfViewSingleDocument() {
		return pdfViewSingleDocument;
	}
	
	public boolean isHideHelpFillOut() {
		return hideHelpFillOut;
	}
	
	/**
	 * Returns the unterschriften.applos.unpairOnLock flag.
	 */
	public boolean isUnpairOnLock() {
		return unpairOnLock;
	}
	
	/**
	 * Returns the device list as one string; callers must split or parse it themselves.
	 */
	public String getTouchDevices() {
		return touchDevices;
	}
	
	/**
	 * Replaces the autowired DAO. Since the bean is a singleton, every user of this configuration
	 * sees the new instance from then on.
	 */
	public void setSessiondao(ISessionDAO sessiondao) {
		this.sessiondao = sessiondao;
	}
	
	/**
	 * Implements the ISessionDAO accessor declared by ISessionConfigImmutable. It returns
	 * whichever DAO was injected or set last.
	 */
	@Override
	public ISessionDAO getSessiondao() {
		return sessiondao;
	}
}
