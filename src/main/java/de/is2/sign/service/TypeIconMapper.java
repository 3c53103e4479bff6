/*
 * Chooses the icon id for a document from its storage's document type: PDF documents get the
 * Acrobat reader icon and all others get the image icon.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.Document;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class TypeIconMapper
{
  public String getTypeIconIDForDocument(Document doc)
  {
    if(doc.getDocumentStorage().getDocumentType().isPDF())
    {
      return "acrobat_reader_icon";
    }
    
    return "bild_icon";
  }
}
