/*
 * Singleton component that loads two classpath keystores at startup and again on every property
 * reload. One holds a certificate whose public key encrypts checksum strings, and the other a key
 * pair whose private key decrypts them. createEncryptedChecksum RSA-encrypts a string and
 * hex-encodes the result. checkBlockWithEncryptedChecksum hex-decodes and decrypts a checksum,
 * then compares it with the SHA-256 checksum of the given data. Both methods need init to have
 * loaded the keys; load failures are only logged, which leaves the affected field null or
 * unchanged.
 */
package de.is2.sign.security;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;
import de.is2.sign.util.SHA256Checksum;
import de.is2.sign.utils.KeystoreUtils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.stereotype.Component;

@Component("rsaEncryptionUtil")
@Scope("singleton")
public class RSAEncryptionUtil implements PropertyReloadingWatcher {

  final private String keystorePasswordPublicKey = "<KEYSTORE_PASSWORD_PUBLICKEY>";
  /**
   * Keystore read by loadCertficateForPublicKeyEnc; only a keystore password is needed because
   * just a certificate is taken from it.
   */
  final private String keystorePathPublicKey = "classpath:insign-certificate-for-publickey-checksum.jks";

  final private String keystorePasswordBiometricData = "<KEYSTORE_PASSWORD_BIOMETRICDATA>";
  final private String privatekeyPasswordBiometricData = "<PRIVATEKEY_PASSWORD_BIOMETRICDATA>";
  /**
   * Keystore read by loadKeyPairForBiometricDataDecryption, which needs both the keystore password
   * and a separate private-key password.
   */
  final private String keystorePathBiometricData = "classpath:insign-certificate-for-biometricdata-checksum.jks";

  /**
   * The same transformation is used for encryption and decryption, so changing it through the
   * setter affects both directions. With PKCS#1 v1.5 padding the plaintext can be at most the key
   * size in bytes minus 11; for example, a 2048-bit key accepts at most 245 bytes.
   */
  private String keyEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";

  @Autowired
  @Qualifier("keystoreUtils")
  private KeystoreUtils keyutils;
  
  private Certificate encryptionCertificatePublicKey;
  
  private KeyPair encryptionCertificateBiometricData;

  /**
   * Runs after injection so keyutils is set, and runs again from propertiesRealoded.
   */
  @PostConstruct
  public void init() {
    Log.jlog.info("init biometric metadata encryption...");
    try {
      this.encryptionCertificatePublicKey = this.loadCertficateForPublicKeyEnc();
      
      // A null certificate is only logged; createEncryptedChecksum would then fail when it asks
      // for the public key.
      if(encryptionCertificatePublicKey != null){
        PublicKey publicKey = encryptionCertificatePublicKey.getPublicKey();
        Log.jlog.info("public key used for public key signing: "+publicKey.getFormat()+" "+publicKey.getAlgorithm());
      } else {
        Log.jlog.error("no certificate loaded! Path to file: "+ this.keystorePathPublicKey);
      }
      
      // This load still runs if the first one returned null, but not if the first one threw,
      // because the catch below ends init.
      this.encryptionCertificateBiometricData = this.loadKeyPairForBiometricDataDecryption();
      
      if(encryptionCertificateBiometricData != null){
        PrivateKey privateKey = encryptionCertificateBiometricData.getPrivate();
        Log.jlog.info("private key used for biometric data decryption signing: "+privateKey.getFormat()+" "+privateKey.getAlgorithm());
      } else {
        Log.jlog.error("no certificate loaded! Path to file: "+ this.keystorePathBiometricData);
      }

    } catch (Exception ex) {
      Log.jlog.error("Error loading Keystore from '" + this.keystorePathBiometricData + "': " + ex.getLocalizedMessage());
    }
  }
  
  public Certificate loadCertficateForPublicKeyEnc() throws IOException {
    return keyutils.loadCertificate(this.keystorePathPublicKey, this.keystorePasswordPublicKey);
  }
    
  public KeyPair loadKeyPairForBiometricDataDecryption() throws IOException {
    return keyutils.loadKeyPair(this.keystorePathBiometricData, this.keystorePasswordBiometricData, this.privatekeyPasswordBiometricData);
  }
  
  /**
   * Encrypts the given data with the public key of the loaded certificate
   * @param datastr The buffer with the data to encrypt
   * @return The hex encoded encrypted data.
   * @throws Exception if the encryption fails
   */
	public String createEncryptedChecksum(String datastr) throws Exception {
		// Uses the platform default charset, as does the String built on decryption, so both sides
		// must share the same default.
		byte[] data = datastr.getBytes();
		Cipher keycipher = Cipher.getInstance(this.keyEncryptionAlgorithm);
		// Fails with a NullPointerException if no certificate was loaded.
		keycipher.init(Cipher.ENCRYPT_MODE, this.getEncryptionCertificatePublicKey().getPublicKey());
		byte[] encrypteddata = keycipher.doFinal(data);
		// Each encrypted byte becomes two hex characters; for example, a 2048-bit key gives 256
		// bytes and 512 characters.
		return getHexString(encrypteddata);
	}
	
	/**
   * Checks for a match of a data block with an encrypted checksum
   * @param data the data to check
   * @param encryptedChecksum the hex encoded encrypted checksum
   * @return true if the decrypted checksum equals the SHA-256 checksum of the data
   * @throws Exception if the decryption fails
   */
  public boolean checkBlockWithEncryptedChecksum(String data, String encryptedChecksum) throws Exception {
    boolean result = false;
    
    // Null or empty data returns false without any decryption attempt.
    if (data != null && data.length() != 0) {
      // decrypt the checksum with the private key
      Cipher keyCipher = Cipher.getInstance(this.keyEncryptionAlgorithm);
      keyCipher.init(Cipher.DECRYPT_MODE, this.getEncryptionCertificateBiometricData().getPrivate());
      // For a match, the encrypted value must have been produced from the exact string
      // SHA256Checksum.createChecksum returns for this data, using the public key that pairs with
      // this private key.
      String decryptechecksum =  new String(keyCipher.doFinal(Hex.decode(encryptedChecksum)));
      
      // The comparison is an exact, case-sensitive string equality.
      String dataChecksum = SHA256Checksum.createChecksum(data);      
      //Compare checksum!
      if ( dataChecksum.equals(decryptechecksum) ) result = true;
    }
    return result;
  }
  
  /**
   * Lowercase hex, two characters per byte; for example, the bytes 0x0A and 0xFF give "0aff".
   */
  public static String getHexString(byte[] bytes) throws Exception {
      return new String(Hex.encode(bytes));
  }

  /**
   * We´re implementing the interface to reload the keystores if the property is changed
   */
  @Override
  public void propertiesRealoded() {
    // Reloads both keystores, and each field is replaced only when its load completes.
    this.init();
  }

  /**
   * @return the keyEncryptionAlgorithm
   */
  public String getKeyEncryptionAlgorithm() {
    return this.keyEncryptionAlgorithm;
  }

  /**
   * @param keyEncryptionAlgorithm
   *          the keyEncryptionAlgorithm to set
   */
  public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
  }


  /**
   * @return the encryptionCertificatePublicKey
   */
  public Certificate getEncryptionCertificatePublicKey() {
    return this.encryptionCertificatePublicKey;
  }


  /**
   * @param encryptionCertificatePublicKey the encryptionCertificate to set
   */
  public void setEncryptionCertificatePublicKey(Certificate encryptionCertificatePublicKey) {
    this.encryptionCertificatePublicKey = encryptionCertificatePublicKey;
  }

  /**
   * @return the encryptionCertificateBiometricData
   */
  public KeyPair getEncryptionCertificateBiometricData() {
    return this.encryptionCertificateBiometricData;
  }


  /**
   * @param encryptionCertificateBiometricData the encryptionCertificateBiometricData to set
   */
  public void setEncryptionCertificateBiometricData(KeyPair encryptionCertificateBiometricData) {
    this.encryptionCertificateBiometricData = encryptionCertificateBiometricData;
  }
}
