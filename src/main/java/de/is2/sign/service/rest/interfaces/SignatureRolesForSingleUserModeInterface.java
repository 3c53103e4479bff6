/*
 * Gives two lists of role names, one per signature kind, typed as ArrayList rather than List.
 */
package de.is2.sign.service.rest.interfaces;

import java.util.ArrayList;

public interface SignatureRolesForSingleUserModeInterface {
	
	public ArrayList<String> getRollenZuPrimaerUnterschrift() ;
	
	public ArrayList<String> getRollenZuSekundaerUnterschrift();

}
