package de.is2.sign.security;

import java.util.Collection;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 *  extended voters, that can throw {@link AccessException}
 * 
 */
public interface ExtendedAccessDecisionVoter<T> extends AccessDecisionVoter<T> {
    /**
     *  Evaluate access to the secure object.
     */
    int voteExtended(Authentication authentication, T object, Collection<ConfigAttribute> config) throws AccessException;
}
