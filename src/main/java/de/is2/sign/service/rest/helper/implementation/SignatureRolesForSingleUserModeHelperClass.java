/*
 * Carries two mutable lists of role names for primary and secondary signatures, with accessors and
 * equality generated by @Data.
 */
package de.is2.sign.service.rest.helper.implementation;

import de.is2.sign.service.rest.interfaces.SignatureRolesForSingleUserModeInterface;

import java.util.ArrayList;

import lombok.Data;

@Data
public class SignatureRolesForSingleUserModeHelperClass implements SignatureRolesForSingleUserModeInterface {

	/**
	 * Both lists stay null until set.
	 */
	private ArrayList<String> rollenZuPrimaerUnterschrift;
	private ArrayList<String> rollenZuSekundaerUnterschrift;

}
