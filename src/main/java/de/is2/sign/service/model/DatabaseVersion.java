/*
 * JPA entity named databaseversion whose single column, a version string of at most 255
 * characters, is also its primary key. As a prototype-scoped Spring component, each lookup creates
 * a new instance.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Component
@Scope (value = "prototype")
@Entity (name = "databaseversion")
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class DatabaseVersion {

	@Id @Column (length = 255) @Size (max = 255) @Getter @Setter private String version;

}
