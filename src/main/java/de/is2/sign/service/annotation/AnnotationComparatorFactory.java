/*
 * Spring singleton that hands out the annotation sort order; it ignores session and document, and
 * every call returns a fresh AnnotationComparatorDefault.
 */
package de.is2.sign.service.annotation;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.JSONAnnotation;

import java.util.Comparator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class AnnotationComparatorFactory 
{
  public Comparator<JSONAnnotation> create(Session session, Document doc)
  {
    return new AnnotationComparatorDefault(); 
  }
}
