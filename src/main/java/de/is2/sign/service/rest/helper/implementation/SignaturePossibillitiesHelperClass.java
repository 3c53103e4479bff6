/*
 * Holds signature option settings as a mutable bean behind SignaturePossibilitiesInterface;
 * Lombok's @Data generates getters, setters, equals, hashCode and toString from every field.
 */
package de.is2.sign.service.rest.helper.implementation;

import de.is2.sign.service.rest.interfaces.SignaturePossibilitiesInterface;

import lombok.Data;

@Data
public class SignaturePossibillitiesHelperClass implements SignaturePossibilitiesInterface {

	/**
	 * Flags use Boolean wrappers, so an unset flag is null rather than false, and unboxing it into
	 * a boolean throws a NullPointerException.
	 */
	private Boolean appSupport;
	private Boolean applosPerTouch;
	private Boolean applosPerSms;
	/**
	 * Recipient and text fields also start as null until a setter assigns them.
	 */
	private String applosPerSmsEmpfaenger;
	private Boolean applosPerEmail;
	private String applosPerEmailEmpfaenger;
	private Boolean appKundeSupport;
	private Boolean applosKundePerSms;
	private String applosKundePerSmsEmpfaenger;
	private Boolean applosKundePerEmail;
	private String applosKundePerEmailEmpfaenger;
	private String applosMailText;
	private String applosMailBetreff;
	private String applosSmsText;
	private String applosKundeMailText;
	private String applosKundeMailBetreff;
	private String applosKundeSmsText;
	private String applosLink;
	private Boolean applosAppendLink;
	private Boolean upadSupport;
	private Boolean mtanEnabled;
	private Boolean beraterPairingTemporary;
	
	
}
