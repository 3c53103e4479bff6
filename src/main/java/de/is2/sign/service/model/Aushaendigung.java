/*
 * JPA entity describing one handover: target email addresses and SMS numbers, document ids and
 * types, a size per document, timestamps, a confirmation token, the user's IP and zip details. It
 * defines no equals or hashCode, so instances compare by object identity.
 */
package de.is2.sign.service.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Entity
public class Aushaendigung {

	/**
	 * Only a getter exists; the value is assigned when the entity is persisted.
	 */
	@Id @GeneratedValue @Getter private Long dbid;

	@Getter @Setter private boolean abschliesen;

	/**
	 * Each collection starts as an empty set on a new instance, so callers can add to it at once.
	 * Eager fetching loads it together with the entity.
	 */
	@Getter
	@Setter
	@ElementCollection (fetch = FetchType.EAGER)
	private Set<String> email = new HashSet<>();

	@Getter
	@Setter
	@ElementCollection (fetch = FetchType.EAGER)
	private Set<String> sms = new HashSet<>();

	@Getter
	@Setter
	@ElementCollection (fetch = FetchType.EAGER)
	private Set<String> docids = new HashSet<>();
	
	@Getter
	@Setter
	@ElementCollection (fetch = FetchType.EAGER)
	private Set<String> typen = new HashSet<>();	
	
	/**
	 * Map from a string key to an integer; MapKeyColumn stores each key in its own column next to
	 * the value.
	 */
	@Getter @Setter @ElementCollection (fetch = FetchType.EAGER) @MapKeyColumn private Map<String, Integer> docSize = new HashMap<>();

	@Getter @Setter @Temporal (TemporalType.TIMESTAMP) private Date timestamp;

	@Getter @Setter @Temporal (TemporalType.TIMESTAMP) private Date bestaetigtTimestamp;

	@Getter @Setter private String bestaetigungsToken;

	@Getter @Setter private String userIP;

	@Getter @Setter private String zipInfo;

	@Getter @Setter private String zipPw;

}
