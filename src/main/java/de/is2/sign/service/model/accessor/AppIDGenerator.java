package de.is2.sign.service.model.accessor;

import java.util.UUID;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Data
public class AppIDGenerator {

	@Autowired
	private SecureRandomFactoryBean secureRandomFactoryBean;

	@Value("${pairingcode.charset}")
	private String charset;

	/**
	 * Erzeugt eine ID aus 64 Zufallsbytes
	 *
	 * @return eine ID
	 */
	public String createID256() {
		// 64 bytes give at most 128 hex characters before the dash and the UUID.
		byte[] buf = new byte[64];

		return createID(buf);
	}

	/**
	 * Erzeugt eine ID aus 8 Zufallsbytes
	 *
	 * @return eine ID
	 */
	public String createID64() {
		byte[] buf = new byte[8];

		return createID(buf);
	}

	/**
	 * Erzeugt eine ID in entsprechender Laenge
	 *
	 * @param buf - Byte-Array mit in entsprechender Laenge
	 * @return eine ID
	 */
	public String createID(byte[] buf) {
		// A null buffer yields null. Otherwise the buffer's contents are overwritten with random
		// bytes.
		if (buf == null) {
			return null;
		}

		try {
			secureRandomFactoryBean.getObject().nextBytes(buf);
			StringBuffer out = new StringBuffer();

			for (int i = 0; i < buf.length; i++) {
				// Bytes are written without a leading zero, so 0x0A becomes "a" and the length of
				// the hex part varies.
				out.append(Integer.toHexString(buf[i] & 0xFF));
			}
			// Result format: random hex, then a dash, then a random UUID.
			out.append("-");
			out.append(UUID.randomUUID().toString());

			return out.toString();
		} catch (Exception e) {
			throw new RuntimeException("unable to create secure-random appid", e);
		}
	}

	/**
	 * Erzeugt automatisch ein 10-stelliges String (Passwort) aus den Zeichen von "charset"
	 *
	 * @return ein generiertes Passwort
	 */
	public String generatePw() {
		byte[] buf = new byte[10];

		try {
			secureRandomFactoryBean.getObject().nextBytes(buf);
			StringBuffer out = new StringBuffer();

			for (int i = 0; i < buf.length; i++) {
				// The byte is widened to int, so Math.abs gives 0..128 and the index stays within
				// charset. An empty charset makes the modulo throw, and that is wrapped in the
				// RuntimeException below.
				out.append(charset.charAt(Math.abs(buf[i]) % charset.length()));
			}

			return out.toString();
		} catch (Exception e) {
			throw new RuntimeException("unable to create new Password", e);
		}
	}
}
