/*
 * Enumerates three identifiers, APP, BROWSER and MTAN, carrying no further data.
 */
package de.is2.sign.service.rest;

public enum SignaturDurchfuehrungswegIDs {

	APP, BROWSER, MTAN;
}
