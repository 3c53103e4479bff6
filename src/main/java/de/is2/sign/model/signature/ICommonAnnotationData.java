package de.is2.sign.model.signature;

/**
 * Shared read-only view of an annotation field's placement, identifier and index.
 */
public interface ICommonAnnotationData {
    /**
     * Returns the position of the annotation field on the document.
     */
    PagePosition getPosition();
    /**
     * Returns the identifier of the annotation field.
     */
    String getId();
    /**
     * the index of this annotation field.
     */
    Integer getPosindex();
}
