/*
 * Singleton Spring bean that builds a random code of the configured length, choosing each
 * character from the configured charset with one random byte per position.
 */
package de.is2.sign.service.model.mtan;

import lombok.Data;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Data
public class MTANGenerator {

  @Autowired
  private SecureRandomFactoryBean secureRandomFactoryBean;

  @Value("${mtan.charset}")
  private String charset;

  @Value("${mtan.length}")
  private Integer length;

  public String createMTAN() {
    byte[] buf = new byte[length];
    try {
      getSecureRandomFactoryBean()
        .getObject()
        .nextBytes(buf);
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < length; i++) {
        // The byte is widened to int before Math.abs, so -128 becomes 128 and the index is never
        // negative; for example, byte -7 with a 10-character charset picks index 7.
        out.append(charset.charAt(Math.abs(buf[i]) % charset.length()));
      }
      return out.toString();
    } catch (Exception e) {
      throw new RuntimeException("unable to create mtan.", e);
    }
  }

}
