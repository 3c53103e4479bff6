/*
 * Embeddable record of one annotation change: the value, the user who made it and when. It is
 * stored as an element of an annotation's history set, so its equals and hashCode decide which
 * entries count as duplicates.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode(exclude = {})
@ToString(exclude = {})
@Embeddable
public class AnnotationHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	@Getter @Setter @Column (length = 10000) @Size (max = 10000) private String value;

	// Backticks quote the column name so the SQL keyword user can be used as a column.
	@Getter @Setter @Column (length = 200, name = "`user`") @Size (max = 200) private String user;

	@Getter @Setter @Temporal (value = TemporalType.TIMESTAMP) private Date time;

	@Override
	public boolean equals(Object other) {
		// Value and user are turned into text before comparing, so two null fields count as equal. Time
		// is compared by its millisecond value.
		if (other instanceof AnnotationHistory) { return ("" + value).equals(("" + ((AnnotationHistory) other).value))
				&& (time == null ? ((AnnotationHistory) other).time == null
						: ((AnnotationHistory) other).time != null && time.getTime() == ((AnnotationHistory) other).time.getTime())
				&& ("" + ((AnnotationHistory) other).user).equals(("" + user)); }
		return false;
	}

	// Null fields become the text null both here and in equals, so equal objects give equal
	// hashes. For example value "a", no time and user "u" hash the string a##u.
	@Override
	public int hashCode() {
		return (value + "#" + (time == null ? "" : time.getTime()) + "#" + user).hashCode();
	}

}
