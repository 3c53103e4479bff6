/*
 * JPA entity 'userstable' for a user account. It holds a generated key, an indexed non-null id,
 * the full name, the e-mail address and the set of paired mobiles.
 */
package de.is2.sign.service.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Index;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user (advisor) account with the mobiles permanently paired to it. The id is stored trimmed
 * and lowercase (see UserDAO).
 */
@NoArgsConstructor
@Entity (name = "userstable")
public class User {

	@Id @GeneratedValue @Getter private Long dbid;

	// Indexed under userstableididx for queries on the id; nullable=false makes the database
	// refuse a row without an id.
	@Index (name = "userstableididx")
	@Column (length = 200, nullable = false)
	@Size (max = 200)
	@Getter
	@Setter
	private String id;

	@Column (length = 200) @Size (max = 200) @Getter @Setter private String fullName;

	@Column (length = 2000) @Size (max = 2000) @Getter @Setter private String email;

	/**
	 * Mobiles go with the user: saving the user saves them, and a mobile removed from the set is
	 * deleted.
	 */
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@Getter
	private Set<Mobile> mobileListe = new HashSet<>();

}
