/*
 * Builds random Transaktionsnummer strings from the tan.* properties. It draws length characters
 * from charset using the SecureRandom supplied by the factory bean and wraps them in prefix and
 * suffix. main is a standalone demo that wires the fields by hand through the Lombok-generated
 * setters.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Data
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class TransaktionsnummerFactory {

	@Autowired
	private SecureRandomFactoryBean secureRandomFactoryBean;
		
	@Value(value = "${tan.charset}")
	private String charset;
	
	@Value(value="${tan.length}")
	private Integer length;
	
	@Value(value="${tan.prefix}")
	private String prefix;
	
	@Value(value="${tan.suffix}")
	private String suffix;
	
	
	public String createTransaktionsnummer() {
		byte[] buf = new byte[length];
		try {
			secureRandomFactoryBean.getObject().nextBytes(buf);

			StringBuffer out = new StringBuffer();
			for (int i = 0; i < length; i++) {
				// Each random byte picks one character: the byte's absolute value, 0 to 128,
				// modulo the charset length. For example, byte -40 with a 31-character charset
				// gives index 40 % 31 = 9.
				out.append(charset.charAt((Math.abs(buf[i])) % charset.length()));
			}
			return prefix+out.toString()+suffix;
		} catch (Exception e) {
			// Failures in random generation or character lookup surface as an unchecked exception.
			throw new RuntimeException("unable to create TAN.",e);
		}
	}	

	
	public static void main(String[] args) throws Exception {
		TransaktionsnummerFactory f=new TransaktionsnummerFactory();
		
		f.setSecureRandomFactoryBean(new SecureRandomFactoryBean());
		f.setLength(5);
		f.setCharset("23456789ABCDEFGHJKLMNPRSTUVWXYZ");
		f.setPrefix("");
		f.setSuffix("");
		for (int i=0;i<10;i++)
			Log.jlog.info(f.createTransaktionsnummer());
		
	}

	
}
