/*
 * Checked exception carrying a message id, which the decision manager passes on as denial text.
 */
package de.is2.sign.security;

/**
 * base class of access exception
 * 
 */
public class AccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessException(String messageid) {
        super(messageid);
    }          
}
