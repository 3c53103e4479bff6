/*
 * Wraps a Spring Security User so that the token data of an externally authenticated user stays
 * with the principal: all account flags and authorities go unchanged to the User superclass, and
 * the token data is kept in a final field that getExternTokenData returns.
 */
package de.is2.sign.security.core;

import de.is2.sign.service.model.ExternTokenData;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class AutenticatedExternUser extends User {

	private static final long serialVersionUID = 1L;

	private final ExternTokenData externTokenData;

	/**
	 * Erzeugt einen authentifizierten externen Benutzer mit seinen Tokendaten
	 */
	public AutenticatedExternUser(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked,
			Collection<? extends GrantedAuthority> authorities, ExternTokenData externTokenData) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);

		this.externTokenData = externTokenData;
	}

	/**
	 * @return ExternTokenData - Tokendaten
	 */
	public ExternTokenData getExternTokenData() {
		return externTokenData;
	}

}
