package de.is2.sign.service.rest.json;

/**
 * Auspraegungen von Checks, die moeglich sind
 */
public enum CheckStatus {
	/**
	 * Check ergab positive Situation. Freigabe kann ohne Bedenken erfolgen.
	 */
	OK,
	/**
	 * Check ergab negative Situation. Freigabe wird nicht empfohlen.
	 */
	FAIL,
	/**
	 * Check ergab zwischen gruene und rote Situation. Freigabe sollte mit genauer Pruefung erfolgen.
	 */
	WARN;
	

}
