/*
 * Turns a request parameter into a SessionAuthorizing holder. The string is passed through
 * getSessionidFromExternToken to get the id used to load the Session, and the holder then stores
 * both that Session and the original string.
 */
package de.is2.sign.mvc;

import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SessionAuthorizingParamConverter implements
        Converter<String, SessionAuthorizing> {

    @Autowired
    private InSignBaseService baseService;

    @Override
    public SessionAuthorizing convert(String sessionid) {

        SessionAuthorizing sessionAuthorizing = new SessionAuthorizing();
        // The resolved id is used only for the lookup; setSessionid below keeps the string exactly
        // as it arrived.
        Session session = this.baseService.getSession(baseService.getSessionidFromExternToken(sessionid));
        sessionAuthorizing.setSession(session);
        sessionAuthorizing.setSessionid(sessionid);
        return sessionAuthorizing;
    }
}
