/*
 * Servlet filter registered under the bean name customAuthFilter that performs no checks of its
 * own. Every request and response is handed unchanged to the next element of the chain.
 */
package de.is2.sign.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("customAuthFilter")
@Scope("singleton")
public class EmptyAuthFilter extends GenericFilterBean {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
		      throws IOException, ServletException {

			chain.doFilter(req, res);
		}
		
		
}
