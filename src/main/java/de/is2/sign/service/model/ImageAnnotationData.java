/*
 * JPA entity with a generated key and an embedded PagePosition whose columns live in this entity's
 * table. Only the position is readable, through its Lombok getter.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;

import java.io.Serializable;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An image placed on a document page (Document.imageMap).
 */
@NoArgsConstructor
@ToString
@Entity
public class ImageAnnotationData implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue private Long dbid;

	@Embedded @Getter private PagePosition position;

}
