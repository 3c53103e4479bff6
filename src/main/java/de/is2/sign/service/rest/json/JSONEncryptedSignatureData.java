/*
 * Holds one signature submission as a Lombok @Data bean. It carries client, document and
 * transaction details as strings, location and page position as nested objects, and the signature
 * lines as an array.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONEncryptedSignatureData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String imei;
	private String clientid;
	private String clientip;
	private String clientplatform;
	private String clienttimestamp;
	private String dokumentchecksum;
	private String dokumentname;
	private String id;
	private JSONGPSData location;
	private JSONPagePosition position;
	private String transaktionsnummer;
	private String useragent;
	private JSONSignatureLine[] lines;
	

	/**
	 * A no-argument constructor lets the bean be created empty and filled through its setters.
	 */
	public JSONEncryptedSignatureData() {
	}

}
