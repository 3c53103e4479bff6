/*
 * JPA entity for the settings of one form field: its names, type, default text and choice values,
 * its place on the page and its appearance. It implements IFieldConfiguration. Lombok supplies the
 * accessors, except for baseid, which has only a setter. Each limited string column has a matching
 * @Size maximum, so a value that passes validation fits its column.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.model.signature.PagePosition;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OrderColumn;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration of a form field of a document (Document.annotationConfigMap), found in the PDF by
 * FormFieldsAutoConfigure. The values entered for it are kept as AnnotationData with the same id.
 */
@NoArgsConstructor
@ToString
@Entity
public class AnnotationConfiguration implements Serializable, IFieldConfiguration {
	private static final long serialVersionUID = 1L;

	/**
	 * Generated database key, separate from the field id by which the field is known in the
	 * document.
	 */
	@Id @GeneratedValue private Long dbid;

	@Column (length = 500) @Size (max = 500) @Getter @Setter private String id;

	/**
	 * Name of the PDF field when it differs from id (one of several widgets, or an XFA field).
	 */
	@Column (length = 500) @Size (max = 500) @Setter private String baseid;

	@Column (length = 255) @Size (max = 255) @Getter @Setter private String type;

	@Column (length = 10000) @Size (max = 10000) @Getter @Setter private String defaulttext;

	/**
	 * Loaded eagerly with the entity; the order column keeps the choice values in their list
	 * order.
	 */
	@Getter @Setter @ElementCollection (fetch = FetchType.EAGER) @OrderColumn private List<String> possibleValues;

	@Getter @Setter private Boolean multiline;

	@Getter @Setter private Boolean readonly;

	/**
	 * Embedded, so the position's columns are stored in this entity's own table.
	 */
	@Embedded @Getter @Setter private PagePosition position;

	@Getter @Setter private Integer posindex;

	@Getter @Setter private Boolean required;

	@Getter @Setter private Integer maxlen;

	@Getter @Setter private Integer exactlen;

	@Column (length = 32000) @Size (max = 32000) @Getter @Setter private String script;

	@Getter @Setter private String font;

	// The column name is quoted, as in AnnotationData.
	@Getter @Setter @Column (name = "`size`") private Integer size;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String backgroundcolor;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String bordercolor;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String bordersize;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String borderstyle;

	@Getter @Setter @Column (length = 10000) @Size (max = 10000) private String quickinfo;

	@Getter @Setter @Column (length = 200) @Size (max = 200) private String visibility;

	@Getter @Setter @Column (length = 200) @Size (max = 200) private String textcolor;

	@Getter @Setter @Column (length = 200) @Size (max = 200) private String textalign;

}
