/*
 * Logs out the current user through Spring Security. The no-argument logout finds the servlet
 * request bound to the current thread. It hands that request and its response to the two-argument
 * logout, which passes them with the current Authentication to SecurityContextLogoutHandler.
 */
package de.is2.sign.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Meldet den aktuellen Benutzer bei Spring Security ab: der SecurityContext wird geleert und die
 * HTTP-Session ungueltig gemacht.
 */
@Component("logoutService")
@Scope("singleton")
public class LogoutService {

	/**
	 * Uses the request bound to the current thread. Outside of a request only the security
	 * context is cleared.
	 */
	public void logout() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// instanceof is also false for null, so calls outside a web request, where no attributes
		// are bound, go to the else branch.
		if (attributes instanceof ServletRequestAttributes) {
			ServletRequestAttributes servletAttributes = (ServletRequestAttributes) attributes;
			logout(servletAttributes.getRequest(), servletAttributes.getResponse());
		} else {
			SecurityContextHolder.clearContext();
		}
	}

	public void logout(HttpServletRequest request, HttpServletResponse response) {
		// The authentication is read before the handler runs, because the handler clears the
		// security context.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		new SecurityContextLogoutHandler().logout(request, response, authentication);
	}
}
