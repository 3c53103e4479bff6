/*
 * Resolves a document by id inside a session, either from a session passed in or from one fetched
 * first by id through a SessionAccessor; the lookup itself is done by Session.getDocument.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DocumentAccessor {

	@Autowired
	@Qualifier("comparatorFactory")
	private ComparatorFactory comparatorFactory;

	public Document getDocument(SessionAccessor sessionaccess, String sessionid, String docid) {
		Session session = sessionaccess.getSession(sessionid);

		return  session.getDocument(docid);
	}

	public Document getDocument(Session session, String docid) {
		return  session.getDocument(docid);
	}

}
