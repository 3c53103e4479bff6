/*
 * Holds per-Vorgang GUI switches as a serializable JSON result, next to error, message and trace
 * fields. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONGUIVorgangProperties implements JSONResult, Serializable {

	private static final long serialVersionUID = 1L;

	private Integer error;
	private String message;
	private String trace;
	
	
	/**
	 * Every Available flag starts true and every FavDefault flag starts false, so an instance with
	 * no setters called enables all actions and marks none as favourite.
	 */
	private boolean externAvailable							= true;
	private boolean addRemoveDocAvailable 					= true;
	private boolean addRemoveFotoAvailable 					= true;
	private boolean addRemoveAvailable 						= true;
	private boolean saveDocsAvailable 						= true;
	private boolean aushaendigenAvailable					= true;
	private boolean aushaendigenMustbereadAvailable 		= true;
	private boolean finishVorgangAvailable  				= true;
	private boolean addDocFavDefault 						= false;
	private boolean deleteDocFavDefault 					= false;
	private boolean saveDocsFavDefault						= false;
	private boolean aushaendigenFavDefault					= false;
	private boolean aushaendigenMustbereadFavDefault		= false;
	private boolean finishFavDefault 						= false;
	
}
