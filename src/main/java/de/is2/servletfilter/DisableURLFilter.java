/*
 * Redirects requests under /admin to the context root when url.admin.disable is true, and passes
 * every other request on. The flag is injected from the property and can later be changed through
 * its setter.
 */
package de.is2.servletfilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("disableURLFilter")
@Scope(value = "singleton")
public class DisableURLFilter extends GenericFilterBean {

    @Value("${url.admin.disable}")
    private boolean adminURLDisabled;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        // buildRequestUrl returns the servlet path, path info and query without the context path,
        // so "/admin" is matched relative to the application root; the prefix test also matches
        // paths like "/administration".
        String currentUrl = UrlUtils.buildRequestUrl((HttpServletRequest) request);

        if (null != currentUrl && adminURLDisabled && currentUrl.startsWith("/admin")) {
            ((HttpServletResponse) response).sendRedirect(((HttpServletRequest) request).getContextPath() + "/");
            return;
        }

        chain.doFilter(request, response);
    }

    public boolean isAdminURLDisabled() {
        return adminURLDisabled;
    }

    public void setAdminURLDisabled(boolean adminURLDisabled) {
        this.adminURLDisabled = adminURLDisabled;
    }

}
