/*
 * Builds session IDs from two parts: 32 bytes from the injected SecureRandomFactoryBean written as
 * hex, then a hyphen and a random UUID string. createID fetches a SecureRandom from the factory
 * bean on each call and wraps any failure in a RuntimeException.
 */
package de.is2.sign.service.model.accessor;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

/**
 * Factory method for creating sessionidÂ´s. 
 *
 */
@Component
@Scope("singleton")
public class SessionIDFactory implements ISessionIDFactory {

	@Autowired 
	private SecureRandomFactoryBean secureRandomFactoryBean;

	public SessionIDFactory() {

	}


	/* (non-Javadoc)
	 * @see de.is2.sign.service.model.accessor.ISessionIDFactory#createID()
	 */
	@Override
	public String createID() {
		// Because each byte loses its leading zero, the hex part is 32 to 64 characters long
		// (bytes 0x0a, 0xff give "aff"), so a whole ID is 69 to 101 characters; the UUID suffix is
		// always 36.
		byte buf[] = new byte[32];
		try {
			getSecureRandomFactoryBean().getObject().nextBytes(buf);
			StringBuffer out = new StringBuffer();
			for(byte element:buf){
				//   jedes byte als hex ohne fuehrende null
				out.append(Integer.toHexString((int)element & 0xff));
			}

			//   das ganze als erstes, sicherer zufallsanteil
			out.append("-");
			//   mit dem uuid  kollisionssicher
			out.append(UUID.randomUUID().toString());

			return out.toString();
		} catch (Exception e) {
			// Any exception from getObject or nextBytes, checked ones included, reaches the caller
			// as this unchecked error, so callers need no throws clause.
			throw new RuntimeException("unable to create secure-random sessionid",e);

		}
	}


	public SecureRandomFactoryBean getSecureRandomFactoryBean() {
		return secureRandomFactoryBean;
	}


	public void setSecureRandomFactoryBean(
			SecureRandomFactoryBean secureRandomFactoryBean) {
		this.secureRandomFactoryBean = secureRandomFactoryBean;
	}


}
