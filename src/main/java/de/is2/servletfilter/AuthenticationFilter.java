/*
 * Handles a "token" request parameter from an external partner and switches users when the token
 * belongs to someone other than the external user already logged in. doFilter looks the token up
 * through the session accessor and compares its user id with that of the current external user. On
 * a mismatch it logs out and redirects to the same URI with the token, so the next pass finds
 * nobody logged in and continues. login separately authenticates a username and password through
 * the DAO provider and stores the resulting security context in the HTTP session.
 */
package de.is2.servletfilter;

import de.is2.sign.security.LogoutService;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Login and user switch handling for tokendata from external Partner
 * 
 */
@Component("authenticationFilter")
@Scope(value = "singleton")
public class AuthenticationFilter extends GenericFilterBean {

    @Autowired
    @Qualifier("inSignBaseService")
    private InSignBaseService baseservice;

    @Autowired(required = false)
    private DaoAuthenticationProvider authenticationProvider;

    @Autowired
    @Qualifier("logoutService")
    private LogoutService logoutService;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            final String token = request.getParameter("token");
            if (token != null) {
                ExternTokenData externtokendata = findExternTokenData(token);
                AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
                // If no external user is logged in or the token is unknown, nothing is switched
                // and the request continues down the chain.
                if ((externUSER != null) && externtokendata != null) {
                    if (false == externUSER.getExternTokenData().getUserid().equals(externtokendata.getUserid())) {
                        // logout if other user logged in -> redirect
                        // redirect to same request with token after logout
                        Log.jlog.debug("Already an Extern User Logged in! ");
                        logoutService.logout();
                        HttpServletRequest httprequest = (HttpServletRequest) request;
                        HttpServletResponse httpresponse = (HttpServletResponse) response;
                        // getRequestURI carries no query string, so only the path and the token
                        // survive the redirect; for example, /app/doc?token=abc&x=1 redirects to
                        // /app/doc?token=abc.
                        String uri = UriComponentsBuilder.fromUriString(httprequest.getRequestURI()).queryParam("token", token).build().toString();
                        httpresponse.sendRedirect(uri);
                        // Returning here skips chain.doFilter, so the rest of the chain never sees
                        // the request that triggered the logout.
                        return;
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }

    public void login(HttpServletRequest request, String username, String password) throws Exception {
        SecurityContext sc = SecurityContextHolder.getContext();
        try {
            UsernamePasswordAuthenticationToken authReq = new UsernamePasswordAuthenticationToken(username, password);
            authReq.setDetails(new WebAuthenticationDetails(request));
            Authentication authentication = authenticationProvider.authenticate(authReq);
            sc.setAuthentication(authentication);

            // set Authentication

            HttpSession session = request.getSession(true);

            // The context is stored under this session attribute so it can be restored on later
            // requests of the same session; otherwise it would exist only in the current thread's
            // context.
            session.setAttribute("SPRING_SECURITY_CONTEXT", sc);
        } catch (Exception e) {
            // On any failure the authentication is cleared before rethrowing, so a failed attempt
            // leaves the context unauthenticated rather than holding whatever authentication it
            // had before.
            sc.setAuthentication(null);
            throw e;
        }

    }

    private ExternTokenData findExternTokenData(String token) {
        ExternTokenData externtokendata = baseservice.getSessionAccessor().findExternTokenData(token);
        return externtokendata;
    }
}
