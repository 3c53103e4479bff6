package de.is2.sign.service.rest;

/**
 * Marker Interface to implement various Callback Identifiers <br/>
 * 
 */
public interface IServerSideCallBackEventIDs {
	
}
