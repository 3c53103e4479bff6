/*
 * JPA entity, also a JAXB root element named "konfiguration", that describes one signature field:
 * its page position, signer details, display flags, input limits, script and layout styling.
 * Lombok generates the accessors, equals and hashCode. Each length-limited string pairs a column
 * length with the same @Size bound, so bean validation reports over-long values. isForRole matches
 * the field to a role by null-safe string equality.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Signature config (base for available fields).
 */
@lombok.Data
@lombok.EqualsAndHashCode
@Entity
@XmlRootElement(name = "konfiguration")
public class SignatureConfig implements Serializable, IFieldConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * dbid is the generated database key; it is separate from id, which is a free-text identifier
	 * of up to 500 characters.
	 */
	@Id
	@GeneratedValue
	private Long dbid;

	@Column(length = 500)
	@Size(max = 500)
	private String id;

	/**
	 * As an embedded value, the PagePosition fields are stored as columns of this entity's own
	 * table.
	 */
	@Embedded
	private PagePosition position;

	@Column(length = 500)
	@Size(max = 500)
	private String role;

	@Column(length = 500)
	@Size(max = 500)
	private String	displayname;

	@Column(length = 500)
	@Size(max = 500)
	private String	anrede;

	@Column(length = 500)
	@Size(max = 500)
	private String vorname;

	@Column(length = 500)
	@Size(max = 500)
	private String nachname;

	@Temporal(TemporalType.DATE)
	private Date gebdat;

	@Column(length = 500)
	@Size(max = 500)
	private String ort;

	private Integer posindex;

	private Boolean required;

	@Column(length = 500)
	@Size(max = 500)
	private String version;

	private Boolean	showdate;
	private Boolean	showlocation;
	private Boolean	showtext;

	@Column(length = 500)
	@Size(max = 500)
	private String misc;

	private Boolean signatureexists;
	private Boolean appendonly;

	@Column(length = 500)
	@Size(max = 500)
	private String techid;

	/**
	 * Font config.
	 */

	private String font;
	private Integer maxlen;
	private Integer exactlen;

	/**
	 * script allows up to 32000 characters, far more than any other text column here.
	 */
	@Column(length = 32000)
	@Size(max = 32000)
	private String script;

	/**
	 * Display layout.
	 */

	@Column(length = 100)
	@Size(max = 100)
	private String backgroundcolor;

	@Column(length = 100)
	@Size(max = 100)
	private String bordercolor;

	@Column(length = 100)
	@Size(max = 100)
	private String bordersize;

	@Column(length = 100)
	@Size(max = 100)
	private String borderstyle;

	@Column(length = 10000)
	@Size(max = 10000)
	private String quickinfo;

	@Column(length = 200)
	@Size(max = 200)
	private String visibility;

	/**
	 * Text color and alignment config.
	 */

	@Column(length = 200)
	@Size(max = 200)
	private String textcolor;

	@Column(length = 200)
	@Size(max = 200)
	private String textalign;

	/* Transient: never write into the database */
	@Transient
	private transient Integer size;

	/**
	 * From PDF indicates that this configuration was derived
	 * from the PDF.
	 */
	@Column(name = "frompdf")
	private boolean fromPDF = true;
	
	/**
	 * StringUtils.equals is null-safe, so isForRole(null) returns true only when role is also
	 * null, and it never throws.
	 */
	public boolean isForRole(String role){
		return StringUtils.equals(this.role, role);
	}


}
