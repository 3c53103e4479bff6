/*
 * Turns a request parameter into a lazy SessionLoadable: nothing is looked up at conversion time,
 * and each call on the returned object reads the current HTTP session. When that session carries
 * externtokendata whose session id differs from the parameter, the token's id wins, so getSession
 * loads the session tied to the token rather than the one named in the request.
 */
package de.is2.sign.mvc;

import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SessionLoadableParamConverter implements
        Converter<String, SessionLoadable> {

	@Autowired
	@Qualifier("sessionAccessor")
	protected SessionAccessor sessionAccessor;
	
	@Autowired
	@Qualifier("requestService")
	protected RequestService requestService;

	@Override
	public SessionLoadable convert(final String sessionid) {
		SessionLoadable sessionLoadable = new SessionLoadable() {
			@Override
			public String getSessionid() {
			  // Evaluated on every call, so the answer follows the HTTP session of the request
			  // active when the method is called, not when the conversion happened.
			  ExternTokenData tokendata=(ExternTokenData) requestService.getSessionfromCurrentRequest().getAttribute("externtokendata");
				  if (tokendata != null && false == tokendata.getSessionid().equals(sessionid)) {
					  return tokendata.getSessionid();
				  }
				return sessionid;
			}

			@Override
			public Session getSession() {
				// Goes through getSessionid, so the same token override applies to the loaded
				// session.
				return sessionAccessor.getSession(getSessionid());
			}

		};
		return sessionLoadable;
	}

  public RequestService getRequestService() {
    return requestService;
  }
}
