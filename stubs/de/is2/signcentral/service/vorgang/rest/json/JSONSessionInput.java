// Stands in for the accounting server's API type JSONSessionInput (that server's code is not available).
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class JSONSessionInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private String installationid;
	private String sessionid;
	private String userid;
	private String inSignVersion;
	private List<JSONDocumentInput> documents = new ArrayList<JSONDocumentInput>();
	private List<JSONStatusChangeInput> statusChanges = new ArrayList<JSONStatusChangeInput>();
}
