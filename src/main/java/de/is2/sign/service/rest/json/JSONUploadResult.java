/*
 * Result of an upload: a success message and the id of the uploaded document, beside the inherited
 * error fields.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONUploadResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Erfolgsmeldung")
	private String success;

	@DocumentedType("Dokument-ID des hochgeladenen Dokuments")
	private String docid;

}
