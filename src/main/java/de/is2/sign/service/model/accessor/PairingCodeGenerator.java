/*
 * Generates random pairing codes from a configured character set and length, wrapped in a
 * configured prefix and suffix. In embedded mode a caller-supplied prefix can replace the
 * configured one.
 */
package de.is2.sign.service.model.accessor;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Data
public class PairingCodeGenerator {

  @Autowired
  private SecureRandomFactoryBean secureRandomFactoryBean;

  @Value("${pairingcode.charset}")
  private String charset;

  @Value("${pairingcode.length}")
  private Integer length;

  @Value("${pairingcode.prefix}")
  private String prefix;

  @Value("${pairingcode.suffix}")
  private String suffix;

  @Value("${embeddedMode}")
  private boolean embeddedMode;

  public String createPairingCode(String embeddedPrefix) {
    byte[] buf = new byte[length];
    try {
      // Fills buf with length random bytes from the factory bean's SecureRandom.
      getSecureRandomFactoryBean().getObject().nextBytes(buf);

      StringBuffer out = new StringBuffer();
      for (int i = 0; i < length; i++) {
        // A byte is promoted to int, so abs yields 0..128; e.g. byte -70 with a 36-character
        // charset picks index 70 % 36 = 34.
        out.append(charset.charAt(Math.abs(buf[i]) % charset.length()));
      }

      return getPrefix(embeddedPrefix) + out.toString() + suffix;
    } catch (Exception e) {
      throw new RuntimeException("unable to create pairing code.", e);
    }
  }

  private String getPrefix(String embeddedPrefix) {
    // embeddedPrefix wins only when embedded mode is on and it is not blank (null, empty or
    // whitespace).
    return !embeddedMode || !StringUtils.isNotBlank(embeddedPrefix) ? prefix : embeddedPrefix;
  }

}
