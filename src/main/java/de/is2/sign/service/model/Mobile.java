/*
 * JPA entity for a paired device: pairing token, device id, display name, phone number, the applos
 * flag, and the times of first pairing and last use. Lombok provides getters and setters for all
 * of these; springSessionID has only a setter.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A device permanently paired to a user (User.mobileListe). The id is the secure pairing token the
 * device logs in with.
 */
@NoArgsConstructor
@Entity
public class Mobile {

	@Id @GeneratedValue private Long dbid;

	@Column (length = 255) @Size (max = 255) @Getter @Setter private String id;

	@Column (length = 255) @Size (max = 255) @Getter @Setter private String deviceID;

	@Column (length = 500) @Size (max = 500) @Getter @Setter private String displayName;

	@Column (length = 200) @Size (max = 200) @Getter @Setter private String phoneNumber;

	@Getter @Setter private Boolean applos;

	/**
	 * TIMESTAMP keeps both date and time for this field and for lastUsed.
	 */
	@Getter @Setter @Temporal (TemporalType.TIMESTAMP) private Date initalCreation;

	@Getter @Setter @Temporal (TemporalType.TIMESTAMP) private Date lastUsed;

	@Column (length = 200) @Size (max = 200) @Setter private String springSessionID;

}
