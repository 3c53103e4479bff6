package de.is2.sign.engine.bipro;

import lombok.Data;

/**
 * Lombok derives accessors from the capitalised field names, such as getVorname and getOrder,
 * which the document creator calls. Renaming a field changes those accessor names.
 */
@Data
public class BiPRO262Extension {

//	E-Mail Adresse. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Email;
	 
//	Vorname. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Vorname;
	 
//	Nachname. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Nachname;
	 
//	Anrede. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Anrede;
	 
//	Geschlecht. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Geschlecht;
	 
//	Geburtsdatum. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Geburtsdatum;
	
//	Adresse. Falls leer, wird der Schlüssel nicht angelegt.
	 private String Adresse;
	 
//	Telefon Festnetz. Falls leer, wird der Schlüssel nicht angelegt.
	 private String TelefonFestnetz;
	 
//	 Telefon Mobil. Falls leer, wird der Schlüssel nicht angelegt.
	 private String TelefonMobil;
	
// 	Reihenfolge. Falls kein Wert übergeben wird, wird dieser Key nicht in den PDF-Metadaten eingetragen.
	 private Integer Order;
}
