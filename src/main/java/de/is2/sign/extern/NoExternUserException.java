/*
 * Access exception carrying the fixed message key error.access.noexternuser and no further state.
 */
package de.is2.sign.extern;

import de.is2.sign.security.AccessException;

public class NoExternUserException extends AccessException {

	private static final long serialVersionUID = 1L;

	public NoExternUserException() {
		super("error.access.noexternuser");
	}

}
