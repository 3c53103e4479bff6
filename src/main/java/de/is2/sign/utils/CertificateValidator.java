package de.is2.sign.utils;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

/**
 * Class for performing simple certificate validation tasks.
 */
@Component
public class CertificateValidator {

    /**
     * Result codes of validate(). Positive means PKIX accepted the chain and zero means the first
     * certificate is self-signed. The negative values tell "could not be checked" apart from
     * "checked and rejected".
     */
    public static final int CHAIN_VALID =1;
    public static final int SELF_SIGNED = 0;
    public static final int COULD_NOT_VERIFY = -1;
    public static final int CHAIN_NOT_VALID = -2;

    public static final String TYPE_CERTIFICATE_FACTORY = "X.509";

    public static final String ALGORITHM_CERT_PATH_VALIDATOR = "PKIX";

    /**
     * Performs a simple check of the validity of the certificate chain.
     * @param certificates The certificate chain to be checked
     * @return A value indicating whether the certificate chain could not be verified, whether
     * the certificate chain is self signed or whether the certificate chain is valid/not valid.
     */
    public int validate(List<? extends Certificate> certificates) {
        Log.jlog.debug("validating certificate chain...");
        // A null or empty list cannot be checked, so it is reported as COULD_NOT_VERIFY, not as
        // CHAIN_NOT_VALID.
        if (certificates == null || certificates.size() < 1) {
            Log.jlog.debug("certificate chain is empty");
            return COULD_NOT_VERIFY;
        }
        try {
            // Only the first certificate is tested. A self-signed one returns before the trust
            // store is consulted, so it reports SELF_SIGNED even if cacerts contains it.
            if (selfSigned(certificates.get(0))) {
                Log.jlog.debug("certificate is self signed");
                return SELF_SIGNED;
            }
            if (certChainValid(certificates)) {
                Log.jlog.debug("certificate chain is valid");
                return CHAIN_VALID;
            } else {
                Log.jlog.debug("certificate chain is not valid");
                return CHAIN_NOT_VALID;
            }
        } catch (Exception e) {
            Log.jlog.debug("validation of certificate chain failed - certificate chain may still be valid", e);
            return COULD_NOT_VERIFY;
        }
    }

    /**
     * Checks whether a certificate is self signed. 
     * @param cert The certificate to be checked
     */
    @SuppressWarnings("static-access")
    private boolean selfSigned(Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException {
        try {
            // verify() throws if the signature does not match the certificate's own public key.
            // NoSuchAlgorithmException and NoSuchProviderException are not caught here and end up
            // as COULD_NOT_VERIFY.
            cert.verify(cert.getPublicKey());
            return true;
        } catch (InvalidKeyException e) {
            Log.jlog.debug("cert is not self signed", e);
            return false;
        } catch (CertificateException e) {
            Log.jlog.debug("cert is not self signed", e);
            return false;
        } catch (SignatureException e) {
            Log.jlog.debug("cert is not self signed", e);
            return false;
        }
    }

    /**
     * Checks whether a certificate chain is valid or not using validation mechanisms provided by BouncyCastle.
     * @return true if certificate is valid and otherwise false
     */
    private boolean certChainValid(List<? extends Certificate> chain) throws NoSuchAlgorithmException, CertificateException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        // The provider instance is passed directly to getInstance, so it does not have to be
        // registered with Security.
        Provider provider = new BouncyCastleProvider();
        CertPathValidator validator = CertPathValidator.getInstance(ALGORITHM_CERT_PATH_VALIDATOR, provider);
        // The path keeps the list order, and PKIX expects the end-entity certificate first with
        // each issuer after it.
        CertPath certPath = CertificateFactory.getInstance(TYPE_CERTIFICATE_FACTORY).generateCertPath(chain);
        // Every trusted-certificate entry in the JVM's cacerts becomes a trust anchor. The trust
        // store is read again from disk on each call.
        PKIXParameters params = new PKIXParameters(getTrustStore());
        // Revoked certificates therefore still validate.
        params.setRevocationEnabled(false); // do not check revocation list
        try {
            validator.validate(certPath, params);
            return true;
        } catch (CertPathValidatorException e) {
            Log.jlog.debug("cert path validation failed", e);
            return false;
        }
    }

    /**
     * Retrieves the default java keystore containing certificates trusted by default by the 
     * JVM. The keystore is read from ${java.home}/lib/security/cacerts
     * @return A KeyStore containing trusted certificates.
     */
    private KeyStore getTrustStore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        // Only the literal suffix gets platform separators; java.home is used as the JVM reports
        // it.
        String locationTrustStore = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
        FileInputStream is = new FileInputStream(locationTrustStore);
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = "changeit";
            keystore.load(is, password.toCharArray());
            return keystore;
        } finally {
            is.close();
        }
    }


}
