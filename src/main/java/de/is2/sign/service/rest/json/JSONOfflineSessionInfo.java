/*
 * Serializable holder for a session's ID, display name and modified value, with Lombok-generated
 * accessors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONOfflineSessionInfo implements Serializable {

	private String sessionid;
	private String displayname;
	private String modified;
	
}
