/*
 * Adds a user message and the list of created external users to the basic result; equality and
 * hashing also compare the inherited fields.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONExternMultiuserResult extends JSONBasicResult {

	private static final long serialVersionUID = 1L;
	private String usermessage;
    @DocumentedType("Liste der erzeugten User ")
	private List<JSONExternUserResult> externUsers;
	
	public JSONExternMultiuserResult() {
		super();
	}


}
