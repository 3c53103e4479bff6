/*
 * Spring singleton bean that wraps the Document constructor, so each call returns a new Document
 * built from the given id.
 */
package de.is2.sign.service.model.factory;

import de.is2.sign.service.model.Document;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DocumentFactory {

	public Document createDocument(String documentid) {
		return new Document(documentid);
	}
}
