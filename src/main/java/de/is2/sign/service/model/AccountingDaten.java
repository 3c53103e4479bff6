/*
 * JPA entity that stores a session id string and a large text of session input, keyed by a
 * generated database id. Lombok's @Data supplies getters, setters, equals, hashCode and toString
 * over all three fields.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@EqualsAndHashCode(exclude = {})
@ToString(exclude = {})
@Entity
public class AccountingDaten {

	@Getter @Id @GeneratedValue private long dbid;

	@Getter @Column (length = 255) @Size (max = 255) private String sessionid;

	@Getter @Lob @Column (length = 5000000) @Size (max = 5000000) private String sessionInput;

}
