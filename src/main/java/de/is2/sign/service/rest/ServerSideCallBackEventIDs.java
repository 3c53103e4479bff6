package de.is2.sign.service.rest;

/**
 * Server-Side Design Callback Identifiers <br/>
 * 
 *
 */
public enum ServerSideCallBackEventIDs implements IServerSideCallBackEventIDs {
	
	/**
	 * Constant order fixes the ordinal values, so add new identifiers at the end.
	 */
	EXTERNBEARBEITUNGFERTIG,
	VORGANGABGESCHLOSSEN,
	SIGNATURERSTELLT;
}
