/*
 * JPA entity for a pending callback: the target uri, the session and node it belongs to, its
 * creation time and how many retries were made.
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
import lombok.ToString;

/**
 * A queued server-side callback: ServerSideCallback stores it, ServerSideCallbackTransmission on
 * the node given by nodeid calls the uri and deletes it on success or counts a retry.
 */
@NoArgsConstructor
@ToString
@Entity
public class ServerSideCallbackEntity {

	@Id @GeneratedValue @Getter private Long dbid;

	@Column (length = 32000) @Size (max = 32000) @Getter private String uri;

	@Column (length = 255) @Size (max = 255) private String sessionid;

	/**
	 * sessionid and nodeid have no accessors in this class; they are set only through the
	 * constructor.
	 */
	@Column (length = 255) @Size (max = 255) private String nodeid;

	/** Creation time in epoch milliseconds. */
	@Getter private long issued;

	@Getter @Setter private long retryCount;

	/**
	 * issued comes from the clock at construction, so it records when the object was built, not
	 * when it was saved; retryCount starts at 0.
	 */
	public ServerSideCallbackEntity(String uri, String sessionid, String nodeid) {
		this.uri = uri;
		this.sessionid = sessionid;
		this.nodeid = nodeid;
		this.issued = System.currentTimeMillis();
	}

}
