package de.is2.sign.service.model.accessor;

/**
 * 
 * Exception for indicating session not found
 *
 */
public class SessionNotFoundException extends RessourceNotFoundException{
	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed message only; neither the session id nor a cause is carried.
	 */
	public SessionNotFoundException() {
		super("Session not found");
	}

}
