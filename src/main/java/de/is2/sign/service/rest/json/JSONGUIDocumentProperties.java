/*
 * Reports an error code, message and trace together with GUI settings. The "Available" flags say
 * which functions are offered and all start as true, and the "FavDefault" flags are fixed presets
 * that all start as false.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONGUIDocumentProperties implements Serializable, JSONResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer, so unlike the primitive flags below it can stay null when no error code is
	 * set.
	 */
	private Integer error;  
	private String message;
	private String trace;

	/*
	 * GUI-Funktionen
	 */
	
	private boolean ansehenAvailable = true;
	private boolean ausfuellenAvailable = true;
	private boolean unterschreibenAvailable = true;
	private boolean zoomAvailable = true;
	private boolean addMarkAvailable = true;
	private boolean addSigFieldAvailable = true;
	private boolean addTextFieldAvailable = true;
	private boolean addCheckboxAvailable = true;
	private boolean nextMarkAvailable = true;
	private boolean nextSignAvailable = true;
	private boolean vorgangDialogAvailable = true;
    
	/*
	 * GUI-Feste Einstellungen
	 */

	private boolean zoomFavDefault = false;
	private boolean addMarkFavDefault = false;
	private boolean addFormFavDefault = false;
	private boolean nextMarkFavDefault = false;
	private boolean nextSignFavDefault = false;
	private boolean vorgangDialogFavDefault = false;
    
}
