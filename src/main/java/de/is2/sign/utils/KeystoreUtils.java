/*
 * Loads signing keys and certificates from Java keystores or PEM files, each addressed by a file
 * path or by a "classpath:" prefix, and turns keys back into PEM text. Each keystore method opens
 * the stream, loads it with the default keystore type, and then takes the single alias from
 * getCertificateAlias, so a keystore holding more than one alias is rejected. The keystore methods
 * log any failure and rethrow it as an IOException that names the path. The PEM certificate loader
 * wraps only IOException, and the PEM key loader lets its exceptions pass through unchanged.
 */
package de.is2.sign.utils;

import de.is2.sign.engine.KeyData;
import de.is2.sign.service.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Utilities für den Umgang mit Java-Keystores.
 */
@Component
@Scope("singleton")
public class KeystoreUtils {
	
	
	/**
	 * Returns the keystore itself, the private key of its only alias and that alias's chain. When
	 * the alias has no chain, a one-element chain holding just its certificate is used instead.
	 */
	public KeyData loadKeystore(String keystorepath, String keystorePassword, String privateKeyPassword) throws IOException {
		try {
			Log.jlog.info("Lade Java-Keystore von "+keystorepath+"...");
			InputStream ksstream;
			if(keystorepath.startsWith("classpath:")) {
				// substring(10) drops the 10-character "classpath:" prefix, so
				// "classpath:keys/a.jks" becomes the resource "keys/a.jks".
				ksstream = new ClassPathResource(keystorepath.substring(10)).getInputStream();
			}else{
				ksstream = new FileInputStream(keystorepath);
			}
			KeyData data = new KeyData();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			data.setKs(keyStore);
			keyStore.load(ksstream, keystorePassword.toCharArray());
		    // Throws if the keystore holds several aliases. Any exception from here on, including
		    // a ClassCastException from the PrivateKey cast below, ends up as the IOException
		    // thrown by the catch.
		    String alias = getCertificateAlias(keyStore);
			data.setKey((PrivateKey)keyStore.getKey(alias, privateKeyPassword.toCharArray()));
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (chain != null && chain.length > 0) {
				data.setChain(keyStore.getCertificateChain(alias));
			} else {
				data.setChain(new Certificate[] { keyStore.getCertificate(alias) });
			}
			ksstream.close();
			return data;
		} catch (Exception e) {
			String message = "Fehler beim lesen des Java Keystores "+keystorepath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		}
	}


	public KeyPair loadKeyPair(String keystorepath, String keystorePassword, String privateKeyPassword) throws IOException {
		try {
			Log.jlog.info("Lade Keypair von "+keystorepath+"...");
			InputStream ksstream;
			if(keystorepath.startsWith("classpath:")) {
				ksstream = new ClassPathResource(keystorepath.substring(10)).getInputStream();
			}else{
				ksstream = new FileInputStream(keystorepath);
			}
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(ksstream, keystorePassword.toCharArray());
			ksstream.close();
			String alias = getCertificateAlias(ks);
			Key privatekey = ks.getKey(alias, privateKeyPassword.toCharArray());
			// An alias with no key entry gives null from getKey, and null fails instanceof just as
			// a non-private key does. Both are rejected before the KeyPair is built.
			if (!(privatekey instanceof PrivateKey)) {
				throw new KeyStoreException(alias+" is not a Private Key!");
			}
            // The public half comes from the alias's certificate, not from a key entry.
            Certificate cert = ks.getCertificate(alias);
            return new KeyPair(cert.getPublicKey(), (PrivateKey) privatekey);
		} catch (Exception e) {
			String message = "Fehler beim lesen des Java Keystores "+keystorepath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		}
	}

	
	public Certificate loadCertificate(String keystorepath, String keystorePassword) throws IOException {
		try {
			Log.jlog.info("Lade Zertifikat von "+keystorepath+"...");
			// Paths ending in ".pem" are read as PEM, with keystorePassword used as the PEM
			// password. Every other path is treated as a keystore.
			if(keystorepath.endsWith(".pem")) {
				return loadCertificateFromPEM(keystorepath, keystorePassword);
			}else{
				InputStream ksstream;
				if(keystorepath.startsWith("classpath:")) {
					ksstream = new ClassPathResource(keystorepath.substring(10)).getInputStream();
				}else{
					ksstream = new FileInputStream(keystorepath);
				}
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(ksstream, keystorePassword.toCharArray());
				String alias = getCertificateAlias(ks);
				Certificate cert = ks.getCertificate(alias);
				ksstream.close();
				return cert;
			}
		} catch (Exception e) {
			String message = "Fehler beim lesen des Java Keystores "+keystorepath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		}
	}

	
	public Certificate loadCertificateFromPEM(String pempath, final String keypass) throws IOException {
		InputStream keystream = null;
		try {
			if(pempath.startsWith("classpath:")) {
				keystream = new ClassPathResource(pempath.substring(10)).getInputStream();
			}else{
				keystream = new FileInputStream(pempath);
			}
			PasswordFinder pwdfinder = new PasswordFinder() {
				public char[] getPassword() {
					return keypass.toCharArray();
				}
			};
 			PEMReader pemreader = new PEMReader(new InputStreamReader(keystream), pwdfinder);
 			Object obj = pemreader.readObject();
 			pemreader.close();
 			keystream.close();
 			// Only an X509Certificate is accepted. Any other first PEM object, such as a key,
 			// yields null rather than an error.
 			if (!(obj instanceof X509Certificate)) {
 				return null;
 			}
 			return (Certificate)obj;
		} catch(IOException e) {
			String message = "Fehler beim lesen des Java Keystores "+pempath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		}
	}

	
	/**
	 * Reads an unencrypted PEM key by passing a null password.
	 */
	public Key loadKeyFromPEM(String pempath) throws Exception {
		return loadKeyFromPEM(pempath, null);
	}


    /**
     * Spring caches the result in the "keystore" cache, keyed on both arguments, so a repeated
     * call with the same path and password skips reading the file.
     */
    @Cacheable("keystore")
	public Key loadKeyFromPEM(String pempath, final String keypass) throws Exception {
		InputStream keystream = null;
		if(pempath.startsWith("classpath:")) {
			keystream = new ClassPathResource(pempath.substring(10)).getInputStream();
		}else{
			keystream = new FileInputStream(pempath);
		}
		PasswordFinder pwdfinder = new PasswordFinder() {
			public char[] getPassword() {
				return keypass.toCharArray();
			}
		};
			PEMReader pemreader = new PEMReader(new InputStreamReader(keystream), pwdfinder);
			Object obj = pemreader.readObject();
			pemreader.close();
			keystream.close();
			// A bare key is returned as it is, while a PEM key pair yields only its private half.
			if(obj instanceof Key) {
				return (Key)obj;
			}else if(obj instanceof KeyPair) {
				return ((KeyPair) obj).getPrivate();
			}else{
				throw new IllegalArgumentException("Ungültiger Key Typ.");
			}
	}
	
	
	/**
	 * Serializes the key to PEM text in memory. Closing the PEMWriter flushes it before the text
	 * is read.
	 */
	public String writeKeyToPem(Key key) throws IOException {
		StringWriter writer = new StringWriter();
		PEMWriter pemwriter = new PEMWriter(writer);
		pemwriter.writeObject(key);
		pemwriter.close();
		return writer.toString();
	}

	/**
	 * Takes the first alias and rejects the keystore if a second one exists. An empty keystore
	 * makes nextElement throw NoSuchElementException.
	 */
	private String getCertificateAlias(KeyStore keyStore) throws Exception {
		Enumeration<String> aliases = keyStore.aliases();
		String firstAlias = aliases.nextElement();

		boolean keyStoreContainsMultipleElements = aliases.hasMoreElements(); 
		if (keyStoreContainsMultipleElements) {
			throw new Exception("KeyStore enthält mehrere Aliase!");
		}

		return firstAlias;
	}
}
