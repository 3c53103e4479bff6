/*
 * Hybrid-encrypts wrapper metadata. encrypt creates a fresh AES key, encrypts the data with it in
 * CBC mode, and wraps both the key and the IV with the public key of a certificate that init loads
 * from the configured keystore or PEM file. The result is a self-describing byte layout that the
 * decrypt overloads parse back, taking the private key from a given Key, the configured keystore
 * or a PEM file. The certificate is shared state: it is set at startup and replaced whenever
 * property reloading calls init again, and encrypt always uses whichever certificate is current.
 */
package de.is2.sign.engine.bipro;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.ISignMetaEncryptor;
import de.is2.sign.service.Log;
import de.is2.sign.util.Base64;
import de.is2.sign.utils.KeystoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.stereotype.Component;

/**
 * This class is used to encrypt metadata for the wrapper with the key data stored in keystore with
 * props bioencryption.keystore.path and bioencryption.keystore.password
 *
 * Algorithms of used key and data cipher are reconfigurable (keyEncryptionAlgorithm and dataEncryptionAlgorithm).
 * Current default parameters are RSA for key encryption and AES256 for data encryption.
 * Encrypted data per default contains following data: [v2][RSA-Sec-Key-length][RSA-sec-Key][RSA-IV-length][RSA-IV][AES-encrypted-data]
 *
 */
@Component
@Scope(value = "singleton")
public class SignMetaDataEncryptorBIPRO262 implements ISignMetaEncryptor, PropertyReloadingWatcher {
    /**
     * When false, encrypt passes data through unchanged; decrypt never reads this flag.
     */
    @Value("${encrypt.metadata}")
    private boolean encryptMetadata;
    @Value("${bioencryption.keystore.password}")
    private String keystorePassword;
    @Value("${bioencryption.keystore.path}")
    private String keystorePath;

    /**
     * Wraps both the AES key and the IV; with PKCS#1 padding each wrapped value is as long as the
     * RSA modulus, e.g. 256 bytes for a 2048-bit key.
     */
    private String keyEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";
    /**
     * Used to decrypt blobs without the "v2" prefix, and its part before the first '/' also names
     * the key generator, so it must keep an AES algorithm even though encrypt uses the V2 setting.
     */
    private String dataEncryptionAlgorithm = "AES/ECB/PKCS7Padding";
    /**
     * Used by encrypt for all new output and by decrypt for "v2" blobs; CBC is what produces the
     * IV that selects the "v2" layout.
     */
    private String dataEncryptionAlgorithmV2 = "AES/CBC/PKCS7Padding";
    private int dataKeyLengthInBits = 256;
    
    @Autowired
    @Qualifier("keystoreUtils")
    private KeystoreUtils keyutils;
    
    /**
     * The only source of the public key in encrypt; it becomes null when no certificate is found
     * and keeps its previous value when loading throws.
     */
    private Certificate encryptionCertificate;
    
    /**
     * Runs once after injection and again on every property reload; errors are only logged, so the
     * bean starts even without a usable certificate.
     */
    @PostConstruct
    public void init(){
        Log.jlog.info("init biometric metadata encryption...");
        try {
            // Assigned before the null check, so a reload that finds no certificate also clears
            // the one loaded earlier.
            encryptionCertificate = loadKey();
            if (encryptionCertificate != null) {
                PublicKey publicKey = encryptionCertificate.getPublicKey();
                Log.jlog.info("public key used for pdf signing: " + publicKey.getFormat() + " " + publicKey.getAlgorithm());
            } else {
                Log.jlog.error("no certificate loaded! Path to file: "+keystorePath);
            }
        } catch (Exception thrown) {
            Log.jlog.error("Error loading Keystore from '" + keystorePath + "': " + thrown.getLocalizedMessage());
        }
    }
    
    /**
     * Tries the path as a keystore first and, if that yields no certificate, reads the same path
     * with the same password as PEM.
     */
    public Certificate loadKey() throws IOException {
        Certificate cert = keyutils.loadCertificate(keystorePath, keystorePassword);
        if (cert != null) return cert;
        else return keyutils.loadCertificateFromPEM(keystorePath, keystorePassword);
    }

    /**
     * Encrypt metadata. If metadata encryption is disabled, the metadata is returned
     * unencrypted for further processing.
     * @param data to encrypt (here metadata of wrapper)
     * @return encrypted metadata
     * @throws Exception
     */
    @Override
    public byte[] encrypt(byte[] data) throws Exception {
    	// Checked before the null test, so with encryption off a null input comes back as null.
    	if(!encryptMetadata){
    		return data;
    	}
    	// Matches decrypt, which also returns an empty array for empty input, so no header is ever
    	// produced for empty data.
    	if (data == null || data.length == 0){
    		return new byte[0];
    	}

        //create symmetric key
    	SecretKey skey = generateSecretKey();
    	// The raw key bytes are what the RSA cipher encrypts below; for 256 bits this is 32 bytes.
    	byte[] rawaeskey = skey.getEncoded();
    	
        Cipher datacipher = Cipher.getInstance(dataEncryptionAlgorithmV2);
        // Only logs when the JVM policy caps AES at 128 bits; encryption continues, and init below
        // is where the JCE accepts or rejects the 256-bit key.
        int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
        if (maxKeyLen <= 128) {
            Log.jlog.fatal("maximum allowed key size by vm security is "+maxKeyLen+"(bits) and should be more than 128!\nSee http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html for Info on enabling unlimited cryptographic strength.");
        }
    	// No IV is passed, so the provider generates a random one for CBC, read back through getIV
    	// below.
    	datacipher.init(Cipher.ENCRYPT_MODE, skey);

        byte[] encrypteddata = datacipher.doFinal(data);

        //encrypt keys with public key here
        Cipher keycipher = Cipher.getInstance(keyEncryptionAlgorithm);
        // Uses the cached certificate, so a reload that changes the keystore affects the next
        // call.
        keycipher.init(Cipher.ENCRYPT_MODE, getEncryptionCertificate().getPublicKey());
        byte[] encryptedkey = keycipher.doFinal(rawaeskey);
        
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DataOutputStream bs = new DataOutputStream(bb);

        // For CBC getIV is non-null, so new output starts with the two ASCII bytes "v2"; a mode
        // without IV would give the legacy layout that decrypt reads with dataEncryptionAlgorithm.
        if(datacipher.getIV() != null){
            bs.writeBytes("v2");
        }

        // Lengths are written as 4-byte big-endian ints, matching readInt in decrypt.
        bs.writeInt(encryptedkey.length);
        bs.write(encryptedkey);

        if(datacipher.getIV() != null){
            // The key cipher is reused; after doFinal it returns to its ENCRYPT_MODE state, so the
            // 16-byte IV is RSA-encrypted on its own. With 2048-bit RSA the header is
            // 2+4+256+4+256 = 522 bytes before the AES ciphertext.
            byte[] encryptedIV = keycipher.doFinal(datacipher.getIV());
            bs.writeInt(encryptedIV.length);
            bs.write(encryptedIV);
        }

        // The ciphertext has no length prefix; decrypt takes everything after the header.
        bs.write(encrypteddata);
        
        bs.flush();
        
        return bb.toByteArray();
    }

    public SecretKey generateSecretKey() throws NoSuchAlgorithmException {
        // Takes the text before the first '/', e.g. "AES" from "AES/ECB/PKCS7Padding"; an
        // algorithm string without '/' makes substring throw.
        String alg = dataEncryptionAlgorithm.substring(0, dataEncryptionAlgorithm.indexOf('/'));
        KeyGenerator kgen = KeyGenerator.getInstance(alg);
        kgen.init(dataKeyLengthInBits);
        SecretKey skey = kgen.generateKey();
        return skey;
    }
    
    public byte[] decrypt(byte[] data,Key privatekey) throws Exception {
    	if (data == null || data.length == 0) return new byte[0];
        Cipher keyCipher = Cipher.getInstance(keyEncryptionAlgorithm);
    	// UNWRAP_MODE lets the RSA cipher return the AES key directly as a Key object.
    	keyCipher.init(Cipher.UNWRAP_MODE, privatekey);
    	
    	boolean v2 = false;
    	
    	// The two leading ASCII bytes select the v2 layout; otherwise the data starts directly
    	// with the key length.
    	if(data[0] == 'v' && data[1] == '2'){
    		data = Arrays.copyOfRange(data, 2, data.length);
    		v2 = true;
    	}
    	
    	ByteArrayInputStream bb = new ByteArrayInputStream(data);
    	DataInputStream bs = new DataInputStream(bb);
    	// The stream only parses the 4-byte big-endian length; the bytes themselves are then
    	// sliced from the array.
    	int keylength = bs.readInt();
    	bs.close();
    	bb.close();
    	
    	// Skips the length field: with keylength 256 the wrapped key is bytes 4 to 259 and the
    	// rest starts at 260.
    	int keylengthTo = keylength+4;
    	byte[] wrappedKey = Arrays.copyOfRange(data, 4, keylengthTo);
        Log.jlog.debug("wrapped aes key:" + getHexString(wrappedKey));
    	Key keyForData = keyCipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
        Log.jlog.info("decrypted aes key");
    	
    	Cipher maincipher = Cipher.getInstance(v2 ? dataEncryptionAlgorithmV2 : dataEncryptionAlgorithm);
    	data = Arrays.copyOfRange(data, keylengthTo, data.length);
    	
    	if(v2){
    		bb = new ByteArrayInputStream(data);
    		bs = new DataInputStream(bb);
	    	int ivlength = bs.readInt();
	    	bs.close();
	    	bb.close();
	    	int to = ivlength+4;
	    	byte[] wrappedIV = Arrays.copyOfRange(data, 4, to);
            // A cipher in UNWRAP_MODE cannot run doFinal, so it is reinitialised for plain RSA
            // decryption of the IV.
            keyCipher.init(Cipher.DECRYPT_MODE, privatekey);
	    	byte[] iv = keyCipher.doFinal(wrappedIV);
	    	data = Arrays.copyOfRange(data, to, data.length);
	    	maincipher.init(Cipher.DECRYPT_MODE, keyForData, new IvParameterSpec(iv));
    	}else{
            // Data without an IV is decrypted in the mode of dataEncryptionAlgorithm.
            maincipher.init(Cipher.DECRYPT_MODE, keyForData);
        }
        
    	return maincipher.doFinal(data);
    }
    
    
    /**
     * Loads a key pair from the configured keystore with "export" as the third argument, decodes
     * the Base64 input and only logs the plaintext, built with the platform default charset;
     * nothing is returned.
     */
    public void decryptWithRSA(String strData) throws Exception{
        KeyPair keyPair = keyutils.loadKeyPair(keystorePath, keystorePassword, "export");
        PrivateKey privateKey = keyPair.getPrivate();

        byte[] ret = decrypt(Base64.decode(strData), privateKey);
        Log.jlog.info("Test: decrypted="+new String(ret));
    }
    
    /**
     * The caller supplies the third loadKeyPair argument; keystore path and password come from
     * configuration.
     */
    public byte[] decrypt(byte[] data,String privatekeypass) throws Exception{
    	return decrypt(data, keyutils.loadKeyPair(keystorePath, keystorePassword, privatekeypass).getPrivate());
    }
    
    /**
     * Reads the private key from a PEM file named by the caller instead of the configured
     * keystore.
     */
    public byte[] decrypt(byte[] data,String privatekeyPath,String privatekeyPass) throws Exception{
        return decrypt(data, keyutils.loadKeyFromPEM(privatekeyPath,privatekeyPass));
    }

    /**
     * Two hex characters per byte; used here for debug logging of the wrapped key.
     */
    public static String getHexString(byte[] b) throws Exception {
		return new String(Hex.encode(b));
	}
    
    /**
     * Casts the current certificate, so a missing or non-X.509 certificate throws here instead of
     * returning text.
     */
    public String getCertificateMetaData(){
    	X509Certificate x509 = (X509Certificate) getEncryptionCertificate();
    	return "Issuer:"+ x509.getIssuerX500Principal()+",SerialNumber:"+x509.getSerialNumber();
    }

    /**
     * Reruns init, which loads the certificate again from the current path and password fields.
     */
    @Override
	public void propertiesRealoded() {
		init();
	}

	public boolean isEncryptMetadata() {
		return encryptMetadata;
	}

	public void setEncryptMetadata(boolean encryptMetadata) {
		this.encryptMetadata = encryptMetadata;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}
	
	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	/**
	 * The algorithm fields are read on every call, so new values apply to the next encrypt or
	 * decrypt.
	 */
	public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	public String getDataEncryptionAlgorithm() {
		return dataEncryptionAlgorithm;
	}

	public void setDataEncryptionAlgorithm(String dataEncryptionAlgorithm) {
		this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
	}

	public String getDataEncryptionAlgorithmV2() {
		return dataEncryptionAlgorithmV2;
	}

	public void setDataEncryptionAlgorithmV2(String dataEncryptionAlgorithmV2) {
		this.dataEncryptionAlgorithmV2 = dataEncryptionAlgorithmV2;
	}

	public int getDataKeyLengthInBits() {
		return dataKeyLengthInBits;
	}

	/**
	 * Read by generateSecretKey on every call; AES key generators accept 128, 192 or 256.
	 */
	public void setDataKeyLengthInBits(int dataKeyLengthInBits) {
		this.dataKeyLengthInBits = dataKeyLengthInBits;
	}

	public Certificate getEncryptionCertificate() {
		return encryptionCertificate;
	}

	/**
	 * Replaces the certificate used by encrypt until the next init call overwrites it.
	 */
	public void setEncryptionCertificate(Certificate encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}
}
