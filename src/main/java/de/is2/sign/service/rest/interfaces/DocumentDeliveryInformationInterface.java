/*
 * Read-only contract for the delivery settings, exposed only as getters: email and SMS recipient
 * strings, subject and body texts for each email kind, and read-only flags. It declares no
 * setters, so callers can only read what an implementation supplies.
 */
package de.is2.sign.service.rest.interfaces;

public interface DocumentDeliveryInformationInterface {

	String getEmailEmpfaenger();

	/**
	 * Boxed Boolean, so an implementation may return null as a third value besides true and false.
	 */
	Boolean getEmailEmpfaengerReadOnly();
	
	String getEmailEmpfaengerBCC();

	String getTanEmailInhalt();
	
	String getExternEmailInhalt();

	Boolean getDocumentEmailDownload();

	String getMustbereadEmailInhalt();

	String getUnterschriebenEmailInhalt();

	String getAlleEmailInhalt();

	String getZuLesendeEmailInhalt();

	String getTanEmailBetreff();

	String getMustbereadEmailBetreff();

	String getUnterschriebenEmailBetreff();

	String getZuLesendeEmailBetreff();

	String getAlleEmailBetreff();
	
	String getExternEmailBetreff();

	String getEmpfaengerSMSExtern();

	String getEmpfaengerCCExtern();

	String getEmpfaengerBCCExtern();

	String getEmpfaengerExtern() ;

	Boolean getEmpfaengerReadOnlyExtern();

	String getEmpfaengerSMS();

	String getEmailEmpfaengerKopie();

	String getTanSMSText();

}
