/*
 * Mutable holder for a session id string and the Session it refers to, with Lombok getters and
 * setters; both fields start as null.
 */
package de.is2.sign.service.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A session id request parameter together with the Session it refers to, built by
 * SessionAuthorizingParamConverter. Unlike SessionLoadable, SessionAccessVoter checks its id
 * first.
 */
@Getter
@Setter
public class SessionAuthorizing {

	private String sessionid;

	private Session session;

}
