/*
 * Orders annotations by a numeric key built from page, position and posindex, comparing the keys
 * by subtraction.
 */
package de.is2.sign.service.annotation;

import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONPagePosition;

import java.util.Comparator;

public class AnnotationComparatorDefault implements Comparator<JSONAnnotation>
{
  public AnnotationComparatorDefault()
  {
  }
  
  @Override
  public int compare(JSONAnnotation o1, JSONAnnotation o2)
  {
    return getIndexOf(o1) - getIndexOf(o2);
  }

  public int getIndexOf(JSONAnnotation o1)
  {
    JSONPagePosition p1 = o1.getPosition();
    
    if(o1.getType().equals(ANNOTATIONTYPE.signature.toString()) || o1.getType().equals(ANNOTATIONTYPE.signature_marker.toString()))
    {
      // Signatures and signature markers also sort by position: page 1, y0 0.5, x0 0.2 and
      // posindex 0 give 100000 + 50200 = 150200.
      return (p1.getPage()*100000) + 
           ((int)(p1.getY0() * 100000.0 + p1.getX0() * 1000.0)) +  
            o1.getPosindex();
    }

    // Other annotations use only page and posindex, e.g. page 2 and posindex 3 give 200003.
    return (p1.getPage()*100000) + o1.getPosindex();  

  }
}
