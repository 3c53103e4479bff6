/*
 * Access failure for a locked session, reported under the message key error.access.locked.
 */
package de.is2.sign.security;

public class SessionLockedException extends AccessException {
    private static final long serialVersionUID = 1L;

    public SessionLockedException() {
        super("error.access.locked");
    }

}
