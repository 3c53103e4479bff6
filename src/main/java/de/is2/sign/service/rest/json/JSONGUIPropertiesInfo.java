/*
 * Carries GUI settings as a serializable JSON result, with error, message and trace fields, nested
 * document and Vorgang property objects, and flags that default to available but not favourite.
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString for every field.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONGUIPropertiesInfo implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;

	private Integer error;
	private String message;
	private String trace;
	
	/**
	 * Both nested property objects stay null until set, and equals and toString include them.
	 */
	private JSONGUIDocumentProperties docProps;

	//JSONGUIVorgangProperties
	private JSONGUIVorgangProperties vorgangProps;
	
	private boolean burgerAvailable 				= true;
	private boolean settingsAvailable 				= true;
	private boolean helpAvailable 					= true;
	private boolean viewmodeAvailable 				= true;
	private boolean aboutAvailable 					= true;
	private boolean exitAvailable 					= true;
	private boolean searchAvailable 				= true;
	private boolean settingsFavDefault 				= false;
	private boolean helpFavDefault 					= false;
	private boolean viewmodeFavDefault 				= false;
	private boolean aboutFavDefault 				= false;
	private boolean exitFavDefault 					= false;
	private boolean searchFavDefault 				= false;
	/**
	 * Unlike the other NotVisible flags, this one starts true.
	 */
	private boolean labelAnsehenNotVisible			= true;
	private boolean lableOnlineNotVisible			= false;
	private boolean burgerCheckboxNotVisible		= false;
	private int 	toastHideTime					= 3;

}
