/*
 * Contract for objects that expose both a session id and its session.
 */
package de.is2.sign.service.model;

public interface SessionLoadable {
	String getSessionid();
	Session getSession();
}
