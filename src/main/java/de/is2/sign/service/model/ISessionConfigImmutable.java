/*
 * Read-only view of session settings: default recipients, mail subjects and texts, UI and signing
 * behaviour flags, session expiry, and the look of the signature timestamp. It declares only
 * getters, so callers holding this type cannot change the settings through it. Several getters are
 * declared identically in ISessionConfigMutable, so one class implementing both satisfies each
 * with a single method.
 */
package de.is2.sign.service.model;

import java.util.Locale;

/**
 * Immutable subset of all WebService session settings
 */
public interface ISessionConfigImmutable {

    /**
     * Recipient defaults come in pairs: a plain form and an Extern form for each of recipient,
     * read-only flag, CC and BCC.
     */
    String getDefaultEmpfaenger();

    Boolean getDefaultEmpfaengerReadOnly();

    String getDefaultEmpfaengerCC();

    String getDefaultEmpfaengerBCC();

    String getDefaultEmpfaengerExtern();

    Boolean getDefaultEmpfaengerReadOnlyExtern();

    String getDefaultEmpfaengerCCExtern();

    String getDefaultEmpfaengerBCCExtern();

    /**
     * Mail subjects; the text getters that follow include NoZip and Download variants of some
     * texts, e.g. Orignalunterlagen, Mustberead and Fertig.
     */
    String getDefaultSubjectOrignalunterlagen();

    String getDefaultSubjectExtern();

    String getDefaultSubjectExternTAN();

    String getDefaultSubjectExternBack();

    String getDefaultSubjectExternBackKunde();

    String getDefaultSubjectExternAbort();

    String getDefaultSubjectTAN();

    String getDefaultSubjectFertig();

    String getDefaultSubjectMustberead();

    String getDefaultTextOrignalunterlagen();

    String getDefaultTextNoZipOrignalunterlagen();

    String getDefaultTextOrignalunterlagenDownload();

    String getDefaultTextMustberead();

    String getDefaultTextNoZipMustberead();

    String getDefaultTextMustbereadBestaetigungslink();

    String getDefaultTextMustbereadDownload();

    String getDefaultTextExtern();

    String getDefaultTextExternTAN();

    String getDocumentsTextExternTAN();

    String getDefaultTextExternBack();

    String getDefaultTextExternFertigBack();

    String getDefaultTextExternBackKunde();

    String getDefaultTextExternBackKundeOhneBer();

    String getDefaultTextExternAbort();

    String getDefaultTextTAN();

    String getDefaultTextTANSMS();

    String getDefaultTextFertig();

    String getDefaultTextNoZipFertig();

    String getDefaultTextFertigDownload();

    /**
     * @return the sessiondao
     */
    de.is2.sign.service.model.ISessionDAO getSessiondao();

    /**
     * @return the sendmailErgaenzungFotoPerPost
     */
    String getSendmailErgaenzungFotoPerPost();

    /**
     * @return the sendmailErgaenzungFotoPerFax
     */
    String getSendmailErgaenzungFotoPerFax();

    /**
     * @return the sendmailErgaenzungFotoPerSmartphone
     */
    String getSendmailErgaenzungFotoPerSmartphone();

    /**
     * Liefert die Lebenszeit einer Session in Minuten
     * @return the expirationTimeoutInMinutes
     */
    Integer getExpirationTimeoutInMinutes();

    /**
     * Liefert eine URL nach Ablauf der Session
     * @return the expirationURL
     */
    String getExpirationURL();

    boolean isUploadEnabled();

    /**
     * Date and time formats for the Vorgangsliste depend on the given Locale, so callers pass the
     * locale they display in.
     */
    String getVorgangsListeDateFormat(Locale locale);

    String getVorgangsListeTimeFormat(Locale locale);

    boolean isDevMode();

    boolean isEmbeddedMode();

    /**
     * Returned as a primitive int, so it cannot be null, unlike the Integer expiration timeout
     * above.
     */
    int getPairingCodeLifetime();

    boolean isOnNextOpenToSign();

    boolean isAfterSignOpenNextSignatureField();

    boolean isEinverstaendnisRequired();

    boolean isSendSessionidToCallback();

    boolean isSkipSummary();

    boolean isNoGPS();

    /**
     * @return wether mTAN signing is enabled
     */
    Boolean getMtanEnabled();

    boolean isMtanRecipientDynamicEnabled();

    boolean isShowProgress();

    boolean isUpadSupport();

    String getUpadCommunicationURL();

    String getIssuetracker();

    /**
     * These six getters together describe the signature timestamp: colour, font, size, style,
     * position and format; the size is an Integer, so it can be null.
     */
    String getSignTimestampColor();

    String getSignTimestampFont();

    Integer getSignTimestampFontSize();

    String getSignTimestampFontStyle();

    String getSignTimestampPosition();

    String getSignTimestampFormat();

    boolean isPdfViewSingleDocument();

    boolean isHideHelpFillOut();

    boolean isUnpairOnLock();

    String getTouchDevices();
}
