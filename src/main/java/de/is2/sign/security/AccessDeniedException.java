/*
 * Fixed-message AccessException whose message id is always error.access.denied.
 */
package de.is2.sign.security;

/**
 * Abgelehnter Zugriff
 * 
 */
public class AccessDeniedException extends AccessException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
        super("error.access.denied");
    }      
}
