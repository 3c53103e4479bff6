/*
 * Declares a factory that builds a Document for a given Session.
 */
package de.is2.sign.engine;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

public interface IDocumentCreator
{
    Document createDocument(Session aSession) throws DocumentStoreException;
}
