/*
 * Type names of annotations and markers; AnnotationComparatorDefault compares annotation types
 * against their toString values.
 */
package de.is2.sign.service.annotation;

public enum ANNOTATIONTYPE
{
  annotation_marker_text,
  annotation_marker_checkbox,
  annotation_marker_marker,
  annotation_marker_combo,
  signature_marker,
  image,
  signature,
  checkbox,
  radio;
}
