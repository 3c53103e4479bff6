/*
 * Holds the application-wide log4j logger named 'insign', used statically as Log.jlog.
 */
package de.is2.sign.service;

import org.apache.log4j.Logger;

/**
 * Gemeinsamer Logger der Anwendung; Log4JInitListener konfiguriert ihn unter dem Namen "insign".
 */
public class Log {

	public static Logger jlog = Logger.getLogger("insign");

}
