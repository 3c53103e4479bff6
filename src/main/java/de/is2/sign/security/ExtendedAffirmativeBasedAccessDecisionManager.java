/*
 * Access decision manager that asks its voters in order and settles on the first vote that is not
 * an abstention. Voters implementing ExtendedAccessDecisionVoter may throw AccessException instead
 * of returning a vote. That exception's message then becomes the text of the Spring
 * AccessDeniedException, so such a voter can explain its refusal. Only when every voter abstains,
 * or the list is empty, does the inherited allow-if-all-abstain setting decide.
 */
package de.is2.sign.security;

import de.is2.sign.service.Log;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.AbstractAccessDecisionManager;
import org.springframework.security.core.Authentication;

/**
 * Affirmative Access Decision Manager
 * 
 */
public class ExtendedAffirmativeBasedAccessDecisionManager extends AbstractAccessDecisionManager {

    public ExtendedAffirmativeBasedAccessDecisionManager(List<AccessDecisionVoter<? extends Object>> decisionVoters) {
        super(decisionVoters);
    }

    /**
     * Hands over to the Voters and stops on the first granting or denying vote.
     * 
     */
    public void decide(Authentication authentication, Object object, Collection<ConfigAttribute> configAttributes) throws org.springframework.security.access.AccessDeniedException {

        int deny = 0;
        String denieMsg = "";
        for (AccessDecisionVoter voter : getDecisionVoters()) {
            // Placeholder only; both branches below always overwrite it.
            int result = AccessDecisionVoter.ACCESS_DENIED;
            if (voter instanceof ExtendedAccessDecisionVoter) {
                try {
                    result = ((ExtendedAccessDecisionVoter) voter).voteExtended(authentication, object, configAttributes);
                }
                catch (AccessException accessError) {
                    Log.jlog.debug(accessError);
                    // Because the loop ends on the first denial, this message always belongs to
                    // the voter that caused the denial. A plain voter's denial leaves it empty.
                    denieMsg = accessError.getLocalizedMessage();                    
                    result = AccessDecisionVoter.ACCESS_DENIED;
                }
            }
            else {
                result = voter.vote(authentication, object, configAttributes);
            }            

            if (logger.isDebugEnabled()) {
                logger.debug("Voter: " + voter + ", returned: " + result);
            }

            switch (result) {
            case AccessDecisionVoter.ACCESS_GRANTED:
                return;

            case AccessDecisionVoter.ACCESS_DENIED:
                deny++;

                break;

            default:
                break;
            }
            
            // Spart das Aufrufen von weiteren Modulen
            if (deny>0)
            {
              break;
            }
        }


        if (deny > 0) {
            // An empty message means the denial came from a returned vote rather than from an
            // exception, so Spring's localized default text is used instead.
            throw new org.springframework.security.access.AccessDeniedException((denieMsg.length()==0)? messages.getMessage("AbstractAccessDecisionManager.accessDenied", "Access is denied") : denieMsg.trim());
        }

        // To get this far, every AccessDecisionVoter abstained         
        checkAllowIfAllAbstainDecisions();
    }
}
