/*
 * Getter-only contract stating which signing channels are supported. It also gives the email and
 * SMS recipients, subjects and texts used for them, with a parallel Kunde-named set of the same
 * getters.
 */
package de.is2.sign.service.rest.interfaces;

public interface SignaturePossibilitiesInterface {
	
	public Boolean getUpadSupport();
	
	public Boolean getAppSupport();
	
	public Boolean getApplosPerEmail();
	
	public String getApplosPerEmailEmpfaenger();
	
	public Boolean getApplosPerSms();
	
	public Boolean getApplosPerTouch();
	
	public String getApplosPerSmsEmpfaenger();
	
	public String getApplosMailText();
	
	public String getApplosMailBetreff();
	
	public String getApplosSmsText();
	
	public Boolean getBeraterPairingTemporary();
	
	public Boolean getAppKundeSupport();
	
	public Boolean getApplosKundePerEmail();
	
	public String getApplosKundePerEmailEmpfaenger();
	
	public Boolean getApplosKundePerSms();
	
	public String getApplosKundePerSmsEmpfaenger();
	
	public String getApplosKundeMailText();
	
	public String getApplosKundeMailBetreff();
	
	public String getApplosKundeSmsText();
	
	/**
	 * A plain String; whether it is added to the messages is a separate flag, getApplosAppendLink.
	 */
	public String getApplosLink();
	
	/**
	 * All flags here are boxed Booleans, so an implementation can return null instead of true or
	 * false.
	 */
	public Boolean getApplosAppendLink();

}
