/*
 * Thin wrappers over java.util.Base64. Both decode overloads use the MIME decoder. Encoding uses
 * the MIME encoder when lineSep is set and the basic encoder otherwise, and encodeToString turns
 * the encoded bytes into an ASCII string.
 */
package de.is2.sign.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 kodieren und dekodieren; beim Dekodieren werden Zeichen außerhalb des Alphabets
 * (z.B. Zeilenumbrüche) übersprungen. lineSep bricht die Ausgabe nach 76 Zeichen um.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] encodeToByte(byte[] data, boolean lineSep) {
		// With lineSep, 100 bytes give 136 characters, written as 76, then CRLF, then 60. Without
		// it the 136 characters come in one run.
		return lineSep ? java.util.Base64.getMimeEncoder().encode(data) : java.util.Base64.getEncoder().encode(data);
	}

	public static String encodeToString(byte[] data, boolean lineSep) {
		return new String(encodeToByte(data, lineSep), StandardCharsets.US_ASCII);
	}
}
