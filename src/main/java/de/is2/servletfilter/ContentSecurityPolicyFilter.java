/*
 * Adds framing headers to HTTP responses, based on the space-separated frame-ancestors setting.
 * initProperties splits the setting into a set and prebuilds the Content-Security-Policy value,
 * and propertiesRealoded runs it again. doFilter sends X-Frame-Options ALLOW-FROM when the
 * request's own origin is listed and DENY otherwise, plus the policy header. An "allowall" entry
 * turns off both headers.
 */
package de.is2.servletfilter;

import de.is2.properties.internal.PropertyReloadingWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("contentSecurityPolicyFilter")
@Scope(value = "singleton")
public class ContentSecurityPolicyFilter extends GenericFilterBean implements PropertyReloadingWatcher {

    @Value("${content.security.policy.frameancestors}")
    private String frameAncestors;

    private Set<String> allowFromSet;
    private boolean allowAll;
    private String headerValue;

    @PostConstruct
    public void initProperties() {
        allowFromSet = new HashSet<String>(Arrays.asList(frameAncestors.split(" ")));
        allowAll = allowFromSet.contains("allowall");
        headerValue = "frame-ancestors " + frameAncestors;
    }

    @Override
    public void propertiesRealoded() {
        this.initProperties();
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        if (request instanceof HttpServletRequest && !allowAll) {

            HttpServletResponse httpResponse = (HttpServletResponse) response;
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            String requestHost = getRequestHost(httpRequest);


            if (allowFromSet.contains(requestHost)) {
                httpResponse.setHeader("X-Frame-Options", "ALLOW-FROM " + requestHost);
            } else {
                httpResponse.setHeader("X-Frame-Options", "DENY");
            }

            httpResponse.setHeader("Content-Security-Policy", headerValue);
        }

        chain.doFilter(request, response);
    }

    private String getRequestHost(HttpServletRequest httpRequest) {
        StringBuffer requestURL = httpRequest.getRequestURL();
        String requestURI = httpRequest.getRequestURI();
        int indexOfRequestURI = requestURL.indexOf(requestURI);

        if (indexOfRequestURI >= 0) {
            return requestURL.substring(0, indexOfRequestURI);
        } else {
            return requestURL.toString();
        }
    }

}
