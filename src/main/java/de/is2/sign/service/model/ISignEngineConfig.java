package de.is2.sign.service.model;

import javax.persistence.Embeddable;

/**
 * Controls configuration of the signature process: JPEG quality, Pdf Form flattening, Remove Pdf Scripts
 */
@Embeddable
public interface ISignEngineConfig {

    /**
     * Boxed Double, so null is possible. Per the type comment, this scales JPEG quality.
     */
    public Double getQualityscale();

    public void setQualityscale(Double qualityscale);

    /**
     * See FormFlatteningMode for what each mode does. Text values reach it through
     * FormFlatteningModeEditor.
     */
    public FormFlatteningMode getFormflattening();

    public void setFormflattening(FormFlatteningMode formflattening);

    public void setRemoveScripts(boolean removeScripts);

    public boolean isRemoveScripts();

    /**
     * @return true if Signature Timestamp Authority is used when signing with Digital Signature (PKCS7)
     */
    public boolean isTsaEnabled();

    /**
     * Set true if Signature Timestamp Authority should be used when signing with Digital Signature (PKCS7)
     * @param tsaEnabled
     */
    public void setTsaEnabled(boolean tsaEnabled);

    /**
     * @return true, if Signer protocol and additional stampings should be attached to signature steps.
     */
    public boolean isStampOriginalDocuments();

    /**
     * Configures stamping of original documents before signing: additional protocol pages and signature images
     * @param stampOriginalDocuments
     */
    public void setStampOriginalDocuments(boolean stampOriginalDocuments);

    /**
     * @return true, if biometric signing data should be embedded into signed documents
     */
    public boolean isEmbedBiometricData();

    /**
     * Covers signed documents. Mailed documents use
     * ISessionConfigMutable.setEmbedBioMetricDataInMailedDocuments instead.
     */
    public void setEmbedBiometricData(boolean embedBiometricData);

}
