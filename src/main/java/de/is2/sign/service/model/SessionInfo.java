/*
 * Serializable value object holding a session's id, completion and deletion flags, document and
 * signature counts, creation and modification dates, process step, external and offline status,
 * and thumbnail bytes. Lombok's @Data generates the accessors, equals, hashCode and toString over
 * every field.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sessionid;
	private Boolean completed;
	private String transaktionsnummer;
	private String displayname;
	private String displaycustomer;
	private Integer numberOfDocuments;
	private Integer numberOfSignatures;
	private Integer numberOfSignaturesNeeded;
	private Integer numberOfSignaturesNeededDone;
	private Integer numberOfSignaturesNeededWithOptional;
	private List<String> docids;
	private Date modified;
	private Date created;
	private String processStep;
	private Boolean markedAsDeleted;
	private Boolean extern;
	private Boolean offline;
	private Boolean offlineAvailable;
	private String empfaengerExtern;
	private String user;
	private Boolean smsVersandEnabled;
	/**
	 * Being an array, Lombok's equals and hashCode compare these bytes by content, not by
	 * reference.
	 */
	private byte[] thumbNail;
	private Boolean externEnabled;

}
