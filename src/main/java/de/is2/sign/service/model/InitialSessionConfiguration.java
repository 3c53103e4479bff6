/*
 * JPA entity holding a full name and an e-mail address. It has a generated key and Lombok
 * accessors, and its column lengths match the @Size limits.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The values a session was configured with (Session.initalSessionConfiguration), copied by Dozer
 * from JSONConfigureSession when the session is configured.
 */
@NoArgsConstructor
@Entity
public class InitialSessionConfiguration {

	@Id @GeneratedValue private Long dbid;

	@Column (length = 200) @Size (max = 200) @Getter @Setter private String userFullName;

	@Column (length = 2000) @Size (max = 2000) @Getter @Setter private String userEmail;

}
