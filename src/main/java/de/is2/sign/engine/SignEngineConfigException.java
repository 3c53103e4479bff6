/*
 * Checked exception offering constructors with a message, a cause, or both.
 */
package de.is2.sign.engine;

public class SignEngineConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignEngineConfigException(final String message) {
        super(message);
    }

    public SignEngineConfigException(final Throwable cause) {
        super(cause);
    }

    public SignEngineConfigException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
