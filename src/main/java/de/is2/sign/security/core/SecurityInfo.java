/*
 * Answers questions about the caller from the SecurityContext of the current thread. Every public
 * method goes through getAuthentication, which turns missing, anonymous and unauthenticated logins
 * into null. So each answer is null or false for such callers. The extern-user checks further
 * require the principal to be an AutenticatedExternUser.
 */
package de.is2.sign.security.core;

import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Tells who is calling, read from the security context of the current request.
 */
@Component
@Scope("singleton")
public class SecurityInfo {

	/**
	 * Compared exactly with each authority string; no prefix is added or stripped here.
	 */
	private static final String ROLE_CONTROLLER = "ROLE_INSIGN_CONTROLLER";

	/**
	 * Null when nobody or only the anonymous user is logged in.
	 */
	private Authentication getAuthentication() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// An anonymous token counts as not logged in even though it reports isAuthenticated() as
		// true.
		if (auth == null || auth instanceof AnonymousAuthenticationToken || !auth.isAuthenticated()) {
			return null;
		}
		return auth;
	}

	/**
	 * Der angemeldete externe Benutzer oder null
	 */
	public AutenticatedExternUser getExternUSER() {
		Authentication auth = getAuthentication();
		if (auth != null && auth.getPrincipal() instanceof AutenticatedExternUser) {
			return (AutenticatedExternUser) auth.getPrincipal();
		}
		return null;
	}

	public boolean isExternUser() {
		return getExternUSER() != null;
	}

	/**
	 * True when the logged-in extern user got its token for this session.
	 */
	public boolean isExternUserAutenticated4Session(String sessionid) {
		AutenticatedExternUser externUser = getExternUSER();
		// Example: an extern user whose token data holds session id 'abc' gets true for 'abc' and
		// false for any other id or for null.
		return externUser != null && externUser.getExternTokenData() != null
				&& externUser.getExternTokenData().getSessionid().equals(sessionid);
	}

	public boolean isUserAController() {
		Authentication auth = getAuthentication();
		if (auth != null) {
			// Scans the granted authorities; the first match ends the loop.
			for (GrantedAuthority authority : auth.getAuthorities()) {
				if (ROLE_CONTROLLER.equals(authority.getAuthority())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Login name of the caller (for an extern user its recipient), null when not logged in.
	 */
	public String getUserName() {
		Authentication auth = getAuthentication();
		return auth != null ? auth.getName() : null;
	}

	/**
	 * Name recorded as author of changes; there are no certificate logins, so it is the login name.
	 */
	public String getUserCN() {
		return getUserName();
	}

}
