package de.is2.sign.service.rest.json;

import java.util.Map;

/**
 * Interface fuer JSON-Objekte, damit auch Inhalt der JSON-Objekte validiert werden kann.
 * validate() liefert key-value objekte in eine hashmap zurueck, wobei key der name
 * des Wertes ist und value die entsprechende exception-message oder einen validierungs-bereich
 */
public interface IValidatable {
	
	/**
	 * Dient dazu, zurueck zu liefern, welche Exceptions bei Werten dieses Objekts auftreten.
	 * Der Rueckgabe-String sollen die fehlerhaften Objekte mit Fehlermeldung zurueckliefern.
	 * Die Keys dienen zur Identifizierung welcher Wert nun nicht valide ist.
	 * Bei leerer HashMap ist alles OK.
	 * @return fehlerhafte Werte mit Fehlermeldung
	 */
	Map<String, String> validate();

}
