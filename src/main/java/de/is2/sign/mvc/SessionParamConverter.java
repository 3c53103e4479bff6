/*
 * Converts a request parameter straight into a Session, loaded at conversion time through the
 * session accessor. The same override as in the lazy converter applies: if externtokendata in the
 * current HTTP session has a session id that differs from the parameter, that id selects the
 * session instead.
 */
package de.is2.sign.mvc;

import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SessionParamConverter implements
        Converter<String, Session> {

    @Autowired
    @Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor;

    @Autowired
    @Qualifier("requestService")
    private RequestService requestService;
    
    @Override
    public Session convert(String sessionid) {
        ExternTokenData tokendata=(ExternTokenData) requestService.getSessionfromCurrentRequest().getAttribute("externtokendata");
        // Token data with a matching id falls through to the plain lookup below, which loads the
        // same id anyway.
        if (tokendata != null && false == tokendata.getSessionid().equals(sessionid)) {
            return sessionAccessor.getSession(tokendata.getSessionid());
        }
        return sessionAccessor.getSession(sessionid);
    }
}
