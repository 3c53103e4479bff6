package de.is2.hibernatefix;

import org.hibernate.EmptyInterceptor;

/**
 * <p>Interceptor that does nothing; it can be configured via the property
 * <code>hibernate.ejb.interceptor</code>.</p>
 */
public class DoNothingInterceptor extends EmptyInterceptor {

	/**
	 * Fixed id; the class adds no state of its own.
	 */
	private static final long serialVersionUID = 1L;

}
