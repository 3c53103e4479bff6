// Stands in for the accounting server's API type JSONDocumentInput (that server's code is not available).
package de.is2.signcentral.service.vorgang.rest.json;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class JSONDocumentInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private String docid;
	private String displayname;
	private int numberOfPages;
	private boolean uploadedByUser;
	private String fileExtension;
	private Set<JSONSignatureInput> signatures = new HashSet<JSONSignatureInput>();
}
