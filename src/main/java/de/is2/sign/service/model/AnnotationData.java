/*
 * JPA entity holding one annotation placed on a page: its position, text, styling, form flags,
 * allowed values and an edit history. It implements the shared annotation interface, so its
 * getters and setters serve as that interface's accessors. Identity for equals and hashCode rests
 * on the string id alone, not on the generated database key.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.ICommonAnnotationData;
import de.is2.sign.model.signature.PagePosition;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OrderColumn;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode(exclude = {})
@ToString
@Entity
public class AnnotationData implements Serializable, ICommonAnnotationData {
	private static final long serialVersionUID = 1L;

	// Generated by the persistence provider on first save, so it stays null on new instances and
	// cannot serve as their identity.
	@Id @GeneratedValue @Getter @Setter private Long dbid;

	@Embedded @Getter @Setter private PagePosition position;

	@Column (length = 500)
	@Size (max = 500)
	@Getter
	@Setter
	private String id;

	@Column (length = 255) @Size (max = 255) @Getter @Setter private String type;

	@Column (length = 500) @Size (max = 500) @Getter @Setter private String servertimestamp;

	@Column (length = 10000) @Size (max = 10000) @Getter @Setter private String text;

	@Getter @Setter private String font;

	// The backticks ask the persistence layer to quote the column name, so a name that clashes
	// with an SQL keyword still maps.
	@Getter @Setter @Column (name = "`size`") private Integer size;

	@Getter @Setter private Boolean multiline;

	@Getter @Setter private Boolean readonly;

	@Getter @Setter private Boolean required;

	@Getter @Setter private Boolean moveable;

	// The order column stores each entry's index, so the list keeps its order across saves and
	// loads. Eager fetching loads it together with the annotation.
	@Getter @Setter @ElementCollection (fetch = FetchType.EAGER) @OrderColumn private List<String> possibleValues;

	// As a set of embeddables, duplicates are judged by AnnotationHistory's own equals, which
	// compares value, user and time.
	@Getter @Setter @ElementCollection (fetch = FetchType.EAGER) private Set<AnnotationHistory> history;

	@Getter
	@Setter
	@Column (length = 100)
	@Size (max = 100)
	private String backgroundcolor;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String bordercolor;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String bordersize;

	@Getter @Setter @Column (length = 100) @Size (max = 100) private String borderstyle;

	@Getter @Setter @Column (length = 10000) @Size (max = 10000) private String quickinfo;

	@Getter @Setter @Column (length = 200) @Size (max = 200) private String visibility;

	@Getter @Setter @Column (length = 200) @Size (max = 200) private String textcolor;

	@Getter @Setter @Column (length = 200) @Size (max = 200) private String textalign;

	@Getter @Setter @Column private Integer posindex;

	// Lombok generates no equals or hashCode here because both methods are written out. The id
	// must be set before instances are compared or placed in hash-based collections, and must not
	// change while they sit in one.
	@Override
	public boolean equals(Object other) {
		// Vergleich ausschliesslich ueber die id
		if (other instanceof AnnotationData) {
			return this.id.equals(((AnnotationData) other).id);
		} else {
			return false;
		}
	};

	@Override
	public int hashCode() {
		return (id).hashCode();
	};

}
