/*
 * JPA entity 'externuser' for one external participant of a session. It holds the login data
 * (userid, token, password), where mails and SMS go, the mail to send, the role and the state of
 * the link. Lombok supplies getters and setters for every field except dbid, and the no-argument
 * constructor that JPA needs.
 */
package de.is2.sign.service.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An external user of a session (Session.externUserList), who signs through the link with the
 * token. Filled by ExternUsersCreator from JSONStartExtern; the password is stored hashed.
 */
@NoArgsConstructor
@Entity (name = "externuser")
public class ExternUser {

	@Id @GeneratedValue private Long dbid;

	@Column (length = 500) @Size (max = 500) @Getter @Setter private String userid;

	@Column (length = 500) @Size (max = 500) @Getter @Setter private String token;

	// The Boolean wrappers here and below can also be null, so unboxing them without a check
	// throws NullPointerException.
	@Getter @Setter private Boolean tokenused;

	@Column (length = 500) @Size (max = 500) @Getter @Setter private String password;

	@Column (length = 2000) @Size (max = 2000) @Getter @Setter private String recipient;

	@Column (length = 2000) @Size (max = 2000) @Getter @Setter private String recipientsms;

	@Getter @Setter private Boolean sendEmails;

	@Getter @Setter private Boolean singleSignOnEnabled;

	@Column (length = 2000) @Size (max = 2000) @Getter @Setter private String sender;

	@Column (length = 2000) @Size (max = 2000) @Getter @Setter private String subject;

	@Column (length = 50000) @Size (max = 50000) @Getter @Setter private String text;

	/**
	 * Type of the role ('owner', 'signer'), chooses the closing message shown to this user.
	 */
	@Column (length = 200) @Size (max = 200) @Getter @Setter private String roletype;

	// Starts as an empty set and is loaded eagerly together with the user.
	@Getter @Setter @ElementCollection (fetch = FetchType.EAGER) private Set<String> roles = new HashSet<>();

	/**
	 * The HTTP session this user is logged in with; another HTTP session using the same token is
	 * refused (SessionAccessVoter).
	 */
	@Column (length = 200) @Size (max = 200) @Getter @Setter private String springSessionID;

	/** Set once this user has finished the external processing. */
	@Getter @Setter private Boolean vorgangfertig;

}
