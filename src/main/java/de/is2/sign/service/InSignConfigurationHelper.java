/*
 * Copies caller-supplied settings onto a Session's mutable configuration and mail data, or onto a
 * WaterMarkConfig, writing a target value only when the input supplies one: Boolean inputs must be
 * non-null and strings must be non-blank, so omitted or empty values keep whatever the target
 * already held. configureSignaturePossibilities applies the signing options, lets the per-touch
 * option switch off conflicting options, and then throws if no signing path remains, using
 * isMtanEnabled for the MTAN path. configureDocumentDeliveryInformation fills recipients, subjects
 * and texts, falling back to default texts from the immutable configuration when document download
 * is requested. The other methods set role lists or watermark fields, or reject a session that has
 * role-based signing and extern mode both on.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.rest.interfaces.DocumentDeliveryInformationInterface;
import de.is2.sign.service.rest.interfaces.SignaturePossibilitiesInterface;
import de.is2.sign.service.rest.interfaces.SignatureRolesForSingleUserModeInterface;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state of its own; every method is static and changes only the objects passed to it.
 */
public class InSignConfigurationHelper {

	/**
	 * Konfiguriert die Unterschriftsmöglichkeiten, die zur Verfügung stehen. In jedem Fall muss aber mindestens eine der Optionen gesetzt und aktiviert
	 * bleiben!
	 * 
	 * @param input
	 *            Objekt mit zu setzenden Einstellungen. Null-Werte werden nicht gesetzt, d.h. nur gefüllte Werte überschreiben die Default-Werte aus der
	 *            {@link Session}.
	 * @param session
	 *            Objekt das als Basis (und gleichzeitig als Ziel) der Einstellparameter dient.
	 * @throws Exception
	 * @see #configureDocumentDeliveryInformation(DocumentDeliveryInformationInterface, Session)
	 */
	public static void configureSignaturePossibilities(SignaturePossibilitiesInterface input, Session session) throws Exception {

		// A null input or session returns silently, so the closing check that some signing option
		// remains enabled is skipped as well.
		if ((null == input) || (null == session)) {
			return;
		}

		// upadSupport is the one flag that is written even when the input omits it.
		if (input.getUpadSupport() != null) {
			session.getSessionConfigMutable().setUpadSupport(input.getUpadSupport());
		} else {
			// With no input value, the immutable default is copied into the mutable config, so the
			// final check always sees a concrete value here.
			session.getSessionConfigMutable().setUpadSupport(session.getSessionConfigImmutable().isUpadSupport());
		}
		if (input.getAppSupport() != null) {
			session.getSessionConfigMutable().setAppSupport(input.getAppSupport());
		}
		if (input.getApplosPerEmail() != null) {
			session.getSessionConfigMutable().setApplosSupportSendPerMail(input.getApplosPerEmail());
		}
		// Blank recipients are ignored, so an empty string cannot clear a recipient that is
		// already set; the same rule applies to every isNotBlank check below.
		if (StringUtils.isNotBlank(input.getApplosPerEmailEmpfaenger())) {
			session.getMaildata().setEmpfaengerApplos(input.getApplosPerEmailEmpfaenger());
		}
		if (input.getApplosPerSms() != null) {
			session.getSessionConfigMutable().setApplosSupportSendPerSms(input.getApplosPerSms());
		}
		if (input.getApplosPerTouch() != null) {
			session.getSessionConfigMutable().setApplosPerTouch(input.getApplosPerTouch());
			// When per-touch is requested, app support and applos sending by mail and by SMS are
			// forced off with a warning, even if this same input has just set them to true.
			// Per-touch therefore always wins over these three options.
			if (input.getApplosPerTouch()) {
				if (session.getSessionConfigMutable().getAppSupport()) {
					session.getSessionConfigMutable().setAppSupport(false);
					Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und appSupport sind beide auf true gesetzt! appSupport wird ignoriert");
				}
				if (session.getSessionConfigMutable().getApplosSupportSendPerMail()) {
					session.getSessionConfigMutable().setApplosSupportSendPerMail(false);
					Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und applosPerEmail sind beide auf true gesetzt! applosPerEmail wird ignoriert");
				}
				if (session.getSessionConfigMutable().getApplosSupportSendPerSms()) {
					session.getSessionConfigMutable().setApplosSupportSendPerSms(false);
					Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und applosPerSms sind beide auf true gesetzt! applosPerSms wird ignoriert");
				}
			}
		}
		if (StringUtils.isNotBlank(input.getApplosPerSmsEmpfaenger())) {
			session.getMaildata().setEmpfaengerSMSApplos(input.getApplosPerSmsEmpfaenger());
		}
		if (StringUtils.isNotBlank(input.getApplosMailText())) {
			session.getSessionConfigMutable().setApplosMailText(input.getApplosMailText());
		}
		if (StringUtils.isNotBlank(input.getApplosMailBetreff())) {
			session.getSessionConfigMutable().setApplosMailBetreff(input.getApplosMailBetreff());
		}
		if (StringUtils.isNotBlank(input.getApplosSmsText())) {
			session.getSessionConfigMutable().setApplosSmsText(input.getApplosSmsText());
		}
		// Optionen für AppKunde

		if (input.getAppKundeSupport() != null) {
			session.getSessionConfigMutable().setAppKundeSupport(input.getAppKundeSupport());
		}
		if (input.getApplosKundePerEmail() != null) {
			session.getSessionConfigMutable().setApplosKundeSupportSendPerMail(input.getApplosKundePerEmail());
		}
		if (StringUtils.isNotBlank(input.getApplosKundePerEmailEmpfaenger())) {
			session.getMaildata().setEmpfaengerKundeApplos(input.getApplosKundePerEmailEmpfaenger());
		}
		if (input.getApplosKundePerSms() != null) {
			session.getSessionConfigMutable().setApplosKundeSupportSendPerSms(input.getApplosKundePerSms());
		}
		if (StringUtils.isNotBlank(input.getApplosKundePerSmsEmpfaenger())) {
			session.getMaildata().setEmpfaengerKundeSMSApplos(input.getApplosKundePerSmsEmpfaenger());
		}
		if (StringUtils.isNotBlank(input.getApplosKundeMailText())) {
			session.getSessionConfigMutable().setApplosKundeMailText(input.getApplosKundeMailText());
		}
		if (StringUtils.isNotBlank(input.getApplosKundeMailBetreff())) {
			session.getSessionConfigMutable().setApplosKundeMailBetreff(input.getApplosKundeMailBetreff());
		}
		if (StringUtils.isNotBlank(input.getApplosKundeSmsText())) {
			session.getSessionConfigMutable().setApplosKundeSmsText(input.getApplosKundeSmsText());
		}
		// Optionen für Applos-Link
		if ((input.getApplosLink() != null) && (input.getApplosLink().trim().length() > 0)) {
			session.getSessionConfigMutable().setApplosLink(input.getApplosLink());
		}
		if (input.getApplosAppendLink() != null) {
			session.getSessionConfigMutable().setApplosAppendLink(input.getApplosAppendLink());
		}
		if (input.getBeraterPairingTemporary() != null) {
			session.getSessionConfigMutable().setBeraterPairingTemporary(input.getBeraterPairingTemporary());
		}

		// Throws only when every path is off: app, applos by mail and by SMS, UPAD, MTAN, AppKunde
		// and its mail and SMS sending, and applos per touch. The UPAD term is true exactly when
		// the mutable upadSupport equals FALSE. Example: input sets appSupport and upadSupport to
		// false, nothing else is enabled and isMtanEnabled returns false, so the exception is
		// thrown.
		if (!session.getSessionConfigMutable().getAppSupport() && !session.getSessionConfigMutable().getApplosSupportSendPerMail()
				&& !session.getSessionConfigMutable().getApplosSupportSendPerSms()
				&& ((session.getSessionConfigImmutable().isUpadSupport() && (Boolean.FALSE.equals(session.getSessionConfigMutable().getUpadSupport())))
						|| Boolean.FALSE.equals(session.getSessionConfigMutable().getUpadSupport()))
				&& !isMtanEnabled(session)
				&& !session.getSessionConfigMutable().getAppKundeSupport() && !session.getSessionConfigMutable().getApplosKundeSupportSendPerMail()
				&& !session.getSessionConfigMutable().getApplosKundeSupportSendPerSms()
				&& !(Boolean.TRUE.equals(session.getSessionConfigMutable().getApplosPerTouch()))) {
			// All settings above have already been written to the session by the time this is
			// thrown; nothing is rolled back.
			throw new Exception("Alle Unterschriftsmöglichkeiten wurden abgeschaltet! Es muss mindestens eine Möglichkeit zum Unterschreiben konfiguriert werden.");
		}
	}

	/**
	 * Ermittelt, ob MTAN aktiviert ist oder nicht. Dabei werden sowohl Mandanten-Konfiguration als auch User-Konfiguration ausgewertet.
	 * 
	 * @param session
	 * @return
	 */
	public static boolean isMtanEnabled(Session session) {

		// Wird ermittelt über mandanten-Einstellung
		boolean isMtanEnabled = Boolean.TRUE.equals(session.getSessionConfigImmutable().getMtanEnabled());

		// The tenant value from the immutable config is the starting point. If it is not TRUE,
		// only an explicit user TRUE enables MTAN. If it is TRUE, only an explicit user FALSE
		// disables it and null keeps it on. Example: tenant TRUE and user null gives true; tenant
		// TRUE and user FALSE gives false; tenant null and user TRUE gives true.
		if (!isMtanEnabled) {
			// Ergänzend Ermittlung über User-Mutable; kann nur true sein, wenn mandanten-value = false
			isMtanEnabled = Boolean.TRUE.equals(session.getSessionConfigMutable().getMtanEnabled());
		} else {
			// finale Ermittlung, ob User-Argument es übergehen lässt, oder nicht. false == zwingen abzubrechen.
			isMtanEnabled = !Boolean.FALSE.equals(session.getSessionConfigMutable().getMtanEnabled());
		}

		// Even when enabled, MTAN counts only if a non-blank recipient is set or dynamic
		// recipients are allowed by the immutable config; otherwise the method returns false.
		if (isMtanEnabled &&
				(StringUtils.isNotBlank(session.getSessionConfigMutable().getMtanRecipient()) ||
						session.getSessionConfigImmutable().isMtanRecipientDynamicEnabled())) {
			return true;
		}
		return false;
	}

	/**
	 * Methode setzt die Adressaten, Betreffs und Texte der Mails.
	 * 
	 * @param input
	 * @param session
	 */
	public static void configureDocumentDeliveryInformation(DocumentDeliveryInformationInterface input, Session session) {

		// Unlike configureSignaturePossibilities, there is no null guard here, so callers must
		// pass a non-null input and session.
		if (StringUtils.isNotBlank(input.getEmailEmpfaenger())) {
			session.getMaildata().setEmpfaenger(input.getEmailEmpfaenger());
		}
		if (input.getEmailEmpfaengerReadOnly() != null) {
			session.getSessionConfigMutable().setDefaultEmpfaengerReadOnly(input.getEmailEmpfaengerReadOnly());
		}
		if (StringUtils.isNotBlank(input.getEmailEmpfaengerKopie())) {
			session.getMaildata().setEmpfaengerKopie(input.getEmailEmpfaengerKopie());
		}
		if (StringUtils.isNotBlank(input.getEmailEmpfaengerBCC())) {
			session.getMaildata().setEmpfaengerBCC(input.getEmailEmpfaengerBCC());
		}
		if (StringUtils.isNotBlank(input.getEmpfaengerSMS())) {
			session.getMaildata().setEmpfaengerSMS(input.getEmpfaengerSMS());
		}
		if (StringUtils.isNotBlank(input.getEmpfaengerExtern())) {
			session.getMaildata().setEmpfaengerExtern(input.getEmpfaengerExtern());
		}
		if (input.getEmpfaengerReadOnlyExtern() != null) {
			session.getSessionConfigMutable().setDefaultEmpfaengerReadOnlyExtern(input.getEmpfaengerReadOnlyExtern());
		}
		if (StringUtils.isNotBlank(input.getEmpfaengerCCExtern())) {
			session.getMaildata().setEmpfaengerCCExtern(input.getEmpfaengerCCExtern());
		}
		if (StringUtils.isNotBlank(input.getEmpfaengerBCCExtern())) {
			session.getMaildata().setEmpfaengerBCCExtern(input.getEmpfaengerBCCExtern());
		}
		if (StringUtils.isNotBlank(input.getEmpfaengerSMSExtern())) {
			session.getMaildata().setEmpfaengerSMSExtern(input.getEmpfaengerSMSExtern());
		}
		if (StringUtils.isNotBlank(input.getExternEmailBetreff())) {
			session.getMaildata().setSubject_extern(input.getExternEmailBetreff());
		}
		// The "alle" subject takes precedence. The "zu lesende" subject is used only when the
		// first is blank, and if both are blank the existing subject stays.
		if (StringUtils.isNotBlank(input.getAlleEmailBetreff())) {
			session.getMaildata().setSubject_orignalunterlagen(input.getAlleEmailBetreff());
		} else if (StringUtils.isNotBlank(input.getZuLesendeEmailBetreff())) {
			session.getMaildata().setSubject_orignalunterlagen(input.getZuLesendeEmailBetreff());
		}
		if (StringUtils.isNotBlank(input.getUnterschriebenEmailBetreff())) {
			session.getMaildata().setSubject_fertig(input.getUnterschriebenEmailBetreff());
		}
		if (StringUtils.isNotBlank(input.getMustbereadEmailBetreff())) {
			session.getMaildata().setSubject_mustberead(input.getMustbereadEmailBetreff());
		}
		if (StringUtils.isNotBlank(input.getTanEmailBetreff())) {
			session.getMaildata().setSubject_tan(input.getTanEmailBetreff());
		}
		if (input.getDocumentEmailDownload() != null) {
			session.getSessionConfigMutable().setDocumentEmailDownload(input.getDocumentEmailDownload());
		}

		// Ist DocumentDownload True, so wird überprüft, ob Texte gesetzt wurden, ansonsten werden die Defaulttexte
		// aus der Konfiguration verwendet.
		final String text_original = StringUtils.isNotBlank(input.getAlleEmailInhalt()) ? input.getAlleEmailInhalt() : input.getZuLesendeEmailInhalt();
		final String text_fertig = input.getUnterschriebenEmailInhalt();
		final String text_mustberead = input.getMustbereadEmailInhalt();

		// text_original follows the same precedence as the subject above: the "alle" text first,
		// then the "zu lesende" text.
		String mailText_original = text_original;
		String mailText_fertig = text_fertig;
		String mailText_mustberead = text_mustberead;

		// Only an explicit TRUE in this input triggers the defaults; a download flag already on
		// the session is not consulted. Example: download TRUE and no "unterschrieben" text gives
		// the default finished-download text; download null with blank texts leaves the session's
		// texts unchanged.
		if ((input.getDocumentEmailDownload() != null) && input.getDocumentEmailDownload()) {

			if (StringUtils.isBlank(mailText_original)) {
				mailText_original = session.getSessionConfigImmutable().getDefaultTextOrignalunterlagenDownload();
			}
			if (StringUtils.isBlank(mailText_fertig)) {
				mailText_fertig = session.getSessionConfigImmutable().getDefaultTextFertigDownload();
			}
			if (StringUtils.isBlank(mailText_mustberead)) {
				mailText_mustberead = session.getSessionConfigImmutable().getDefaultTextMustbereadDownload();
			}
		}
		// A blank result, including a blank default, leaves the existing mail text in place.
		if (StringUtils.isNotBlank(mailText_original)) {
			session.getMaildata().setText_orignalunterlagen(mailText_original);
		}
		if (StringUtils.isNotBlank(mailText_fertig)) {

			session.getMaildata().setText_fertig(mailText_fertig);
		}
		if (StringUtils.isNotBlank(mailText_mustberead)) {
			session.getMaildata().setText_mustberead(mailText_mustberead);
		}

		// Weitere Textdaten
		if (StringUtils.isNotBlank(input.getTanEmailInhalt())) {
			session.getMaildata().setText_tan(input.getTanEmailInhalt());
		}
		if (StringUtils.isNotBlank(input.getTanSMSText())) {
			session.getMaildata().setText_tan_sms(input.getTanSMSText());
		}

		if (StringUtils.isNotBlank(input.getExternEmailInhalt())) {
			session.getMaildata().setText_extern(input.getExternEmailInhalt());
		}

	}

	/**
	 * Anlage Wasserzeichen
	 * 
	 * @param input
	 * @param waterMarkConfig
	 */
	public static void configureWatermarkConfig(JSONConfigureSession input, WaterMarkConfig waterMarkConfig) {
		// No null guard: input and waterMarkConfig must both be non-null.
		if (StringUtils.isNotBlank(input.getWatermarkColor())) {
			waterMarkConfig.setWatermarkColor(input.getWatermarkColor());
		}
		if (StringUtils.isNotBlank(input.getWatermarkBorder())) {
			waterMarkConfig.setWatermarkBorder(input.getWatermarkBorder());
		}
		// Content is checked only for null, so an empty or whitespace string is still written. The
		// other watermark fields require non-blank text.
		if (input.getWatermarkContent() != null) {
			waterMarkConfig.setWatermarkContent(input.getWatermarkContent());
		}
		if (StringUtils.isNotBlank(input.getWatermarkFont())) {
			waterMarkConfig.setWatermarkFont(input.getWatermarkFont());
		}
		if (StringUtils.isNotBlank(input.getWatermarkSize())) {
			waterMarkConfig.setWatermarkSize(input.getWatermarkSize());
		}
		if (StringUtils.isNotBlank(input.getWatermarkOrientation())) {
			waterMarkConfig.setWatermarkOrientation(input.getWatermarkOrientation());
		}
		if (StringUtils.isNotBlank(input.getWatermarkPages())) {
			waterMarkConfig.setWatermarkPages(input.getWatermarkPages());
		}

		if (StringUtils.isNotBlank(input.getWatermarkPosition())) {
			waterMarkConfig.setWatermarkPosition(input.getWatermarkPosition());
		}
		if (StringUtils.isNotBlank(input.getWatermarkDocuments())) {
			waterMarkConfig.setWatermarkDocuments(input.getWatermarkDocuments());
		}
	}

	/**
	 * Konfiguriert die Rollen für die rollenbasierten Unterschriften
	 * 
	 * @param input
	 * @param session
	 */
	public static void configureSingleUserRoleBasedSignatureRoles(SignatureRolesForSingleUserModeInterface input, Session session) throws Exception {
		// Like configureSignaturePossibilities, null arguments return silently.
		if ((null == input) || (null == session)) {
			return;
		}
		// Each role list is written only when non-null. Omitting one keeps the current value, and
		// there is no way to clear it through this method.
		if (null != input.getRollenZuPrimaerUnterschrift()) {
			session.getSessionConfigMutable().setRollenZuPrimaerUnterschrift(input.getRollenZuPrimaerUnterschrift());
		}

		if (null != input.getRollenZuSekundaerUnterschrift()) {
			session.getSessionConfigMutable().setRollenZuSekundaerUnterschrift(input.getRollenZuSekundaerUnterschrift());
		}
	}

	/**
	 * Prüft, dass rollenbasierte Workflows nicht zusammen mit dem Externmodus aktiv sind
	 * 
	 * @param session
	 * @throws Exception
	 */
	public static void denyRoleBasedActiveWithExternActive(Session session) throws Exception {

		// rollenbasierte Unterschriften dürfen nicht zusammen mit dem Externmodus aktiv sein
		if (session.getSessionConfigMutable().isSignatureRoleBased() && session.getSessionConfigMutable().isExternEnabled()) {

			// Reads only the mutable config and changes nothing. Call it after the settings for
			// role-based signing and extern mode have been applied, or it checks earlier values.
			throw new Exception("unterschriften.rollenbasiert.aktiv=true und externmodus=true, dies führt zu einem Fehlverhalten innerhalb der Anwendung!");

		}
	}
}
