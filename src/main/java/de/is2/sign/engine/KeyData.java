/*
 * Lombok data holder pairing a key store with a private key and certificate chain.
 */
package de.is2.sign.engine;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import lombok.Data;

@Data
public class KeyData {

    private KeyStore ks;
    private PrivateKey key = null;
    private Certificate[] chain = null;

}
