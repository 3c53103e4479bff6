/*
 * Attaches external token data to the HTTP session and, when that data allows it, logs the token's
 * recipient in through Spring Security before passing the request on. doFilter reads the "token"
 * request parameter and looks it up through the base service's session accessor. It stores the
 * result, its session id and the raw token in the session, then calls login only if single sign-on
 * is enabled and the token is marked unused. login authenticates with the autowired provider and
 * saves the resulting security context in the session. The chain always continues, whatever the
 * outcome.
 */
package de.is2.servletfilter;

import de.is2.sign.security.LogoutService;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("singleSignONFilter")
@Scope("singleton")
public class SingleSignONFilter extends GenericFilterBean {

	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	/**
	 * Optional bean: without it this field stays null, so authenticate throws inside login, which
	 * rethrows, and doFilter logs the failure at debug level.
	 */
	@Autowired(required=false)
	private DaoAuthenticationProvider authenticationProvider;

	@Autowired
	@Qualifier("logoutService")
	private LogoutService logoutService;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws IOException, ServletException {

		// Non-HTTP requests and requests without a token parameter skip all session work.
		if (request instanceof HttpServletRequest) {
			final String token = request.getParameter("token");
			if (token != null) {

				final ExternTokenData externtokendata = findExternTokenData(token);

				// An unknown token is only logged, and the request continues without any session
				// attributes.
				if (externtokendata == null) {
					Log.jlog.error("Token ungültig");
				} else {
					((HttpServletRequest) request).getSession(true).setAttribute("externtokendata", externtokendata);
					((HttpServletRequest) request).getSession(true).setAttribute("sessionid", externtokendata.getSessionid());
					((HttpServletRequest) request).getSession(true).setAttribute("token", token);

					// BooleanUtils treats null as neither true nor false, so a null flag in either
					// check skips the login; for example, tokenused null makes isFalse return
					// false.
					if (BooleanUtils.isTrue(externtokendata.getSingleSignOnEnabled())) {
						if (BooleanUtils.isFalse(externtokendata.getTokenused())) {
							try {
								//set Login
								this.login((HttpServletRequest)request, externtokendata.getRecipient(), externtokendata.getPassword());
							} catch (final Exception e) {
								// A failed login is swallowed, so the request still reaches the
								// chain, unauthenticated.
								Log.jlog.debug("SingleSignON Failed", e);
							}
						}
					}
				}
			}

		}
		chain.doFilter(request, response);
	}

	public void login(final HttpServletRequest request, final String username, final String password) throws Exception {
		final SecurityContext context = SecurityContextHolder.getContext();

		try {
			final UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(username, password);
			token.setDetails(new WebAuthenticationDetails(request));
			final Authentication authentication = authenticationProvider.authenticate(token);
			context.setAuthentication(authentication);

			// The session id is rotated after authentication so the id seen before login no longer
			// names the authenticated session; the context is then stored under the key that
			// Spring Security's HTTP session repository reads by default.
			final HttpSession session = request.getSession(true);
			request.changeSessionId();
			session.setAttribute("SPRING_SECURITY_CONTEXT", context);

		} catch (final Exception e) {
			// Clears any authentication already placed on the thread's context before rethrowing,
			// so a failed attempt leaves none behind.
			context.setAuthentication(null);
			throw e;
		}
	}

	private ExternTokenData findExternTokenData(String token) {
		return baseservice.getSessionAccessor().findExternTokenData(token);
	}
}
