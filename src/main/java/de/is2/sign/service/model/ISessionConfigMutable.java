/*
 * Settings that may be changed on a session, mostly as getter and setter pairs.
 * getDefaultEmpfaengerReadOnly, getDefaultEmpfaengerReadOnlyExtern, isUploadEnabled and
 * getMtanEnabled repeat signatures from ISessionConfigImmutable, so one implementing method serves
 * both interfaces; getMtanEnabled and getBurgerExit have no setter here.
 */
package de.is2.sign.service.model;

/**
 * Mutable subset of all WebService session settings.
 */
public interface ISessionConfigMutable {

    /**
     * The read-only flags are Boolean wrappers, so null can be stored and returned as well as true
     * or false.
     */
    Boolean getDefaultEmpfaengerReadOnly();

    void setDefaultEmpfaengerReadOnly(Boolean defaultEmpfaengerReadOnly);

    Boolean getDefaultEmpfaengerReadOnlyExtern();

    void setDefaultEmpfaengerReadOnlyExtern(Boolean defaultEmpfaengerReadOnlyExtern);

    boolean isPhotoUploadEnabled();

    void setPhotoUploadEnabled(boolean photoUploadEnabled);

    String getPhotoUploadType();

    void setPhotoUploadType(String photoUploadType);

    boolean isAushaendigenPflicht();

    void setAushaendigenPflicht(boolean aushaendigenPflicht);

    boolean isUploadEnabled();

    void setUploadEnabled(boolean uploadEnabled);

    /**
     * Gets the extern properties URL
     * @return the extern properties URL
     */
    String getExternalPropertiesURL();

    /**
     * Sets an extern properties URL
     * @param externalPropertiesURL
     */
    void setExternalPropertiesURL(String externalPropertiesURL);

    String getNameDesBeratenenKunden();

    void setNameDesBeratenenKunden(String nameDesBeratenenKunden);

    boolean isSmsVersandEnabled();

    void setSmsVersandEnabled(boolean smsVersandEnabled);

    /**
     * Declared as a Boolean here, unlike the primitive isEmbedBiometricData in ISignEngineConfig.
     */
    Boolean getEmbedBioMetricDataInMailedDocuments();

    void setEmbedBioMetricDataInMailedDocuments(Boolean embedBioMetricDataInMailedDocuments);

    boolean isExternEnabled();

    void setExternEnabled(boolean externEnabled);

    boolean isShowHiddenSignatures();

    void setShowHiddenSignatures(boolean showHiddenSignatures);

    String getMtanRecipient();

    void setMtanRecipient(String mtanRecipient);

    /**
     * @return wether mTAN signing is enabled
     */
    Boolean getMtanEnabled();

    /**
     * The Applos group keeps mail text, subject, SMS text, link and an append-link flag, each with
     * its own setter.
     */
    String getApplosMailText();
    void setApplosMailText(String mailText);

    String getApplosMailBetreff();
    void setApplosMailBetreff (String mailBetreff);

    String getApplosSmsText();
    void setApplosSmsText (String smsText);

    String getApplosLink();
    void setApplosLink (String link);

    boolean isApplosAppendLink();
    void setApplosAppendLink (boolean appendLink);

    String getBurgerExit();

    /**
     * The pairing, focus and attachment flags below are Boolean, so their getters may return null.
     */
    Boolean getBeraterPairingTemporary();

    void setBeraterPairingTemporary(
            Boolean beraterPairingTemporary);

    Boolean getBeraterFocusSigField();

    void setBeraterFocusSigField(Boolean beraterFocusSigField);

    Boolean getCustomerFocusSigField();

    void setCustomerFocusSigField(Boolean customerFocusSigField);

    Boolean getAnhangVerschluesseln();

    void setAnhangVerschluesseln(Boolean anhangVerschluesseln);
}
