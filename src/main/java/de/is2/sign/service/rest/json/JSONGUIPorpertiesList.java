/*
 * Result listing user-interface settings as JSONGuiPropertiesResult entries, next to the inherited
 * error code, message and trace.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONGUIPorpertiesList extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("GUI-Properties")
	private List<JSONGuiPropertiesResult> propertiesResultList;

}
