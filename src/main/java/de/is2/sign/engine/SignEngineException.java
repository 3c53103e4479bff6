/*
 * Checked exception created either empty or with a message and cause.
 */
package de.is2.sign.engine;

public class SignEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignEngineException() {
        super();
    }

    public SignEngineException(String message, Exception cause) {
        super(message, cause);
    }

}
