/*
 * Computes SHA-256 digests as lowercase hex, either of a string in one commons-codec call or of a
 * stream read in 8 KiB chunks into one MessageDigest.
 */
package de.is2.sign.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * SHA-256 Prüfsummen als Hex-String (Kleinbuchstaben).
 */
public class SHA256Checksum {

	public static String createChecksum(String data) {
		return DigestUtils.sha256Hex(data);
	}

	/**
	 * The stream is read to its end but not closed, so the caller keeps ownership of it. The
	 * result always has 64 hex characters.
	 */
	public static String getChecksum(InputStream in) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			digest.update(buffer, 0, read);
		}
		return Hex.encodeHexString(digest.digest());
	}
}
