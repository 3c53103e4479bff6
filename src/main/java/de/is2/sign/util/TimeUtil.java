/*
 * Formats the current time and parses timestamps in one pattern, "dd.MM.yyyy HH:mm:ss" followed by
 * the zone name and, in parentheses, the numeric offset. Both methods create a new
 * SimpleDateFormat on each call, because instances of that class must not be shared between
 * threads.
 */
package de.is2.sign.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * Liefert einen aktuellen Zeitstempel im UTC
	 * 
	 * @return der zeitstempel
	 */
	public static String getUTCTimeStamp() {
		SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z'('Z')'");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The output reads like "dd.MM.yyyy HH:mm:ss UTC(+0000)" with the fields filled in.
		return dateformat.format(new Date());
	}
	
	/**
	 * parse a given UTC Timestamp.
	 * 
	 * @param timestamp
	 *            a utc timestamp
	 * @return the Date that timestamp describes.
	 * @throws ParseException
	 */
	public static Date parseUTCTimeStamp(String timestamp) throws ParseException {
		SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z'('Z')'");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The zone in the parsed text decides the instant, and UTC applies only where the text
		// gives none.
		return dateformat.parse(timestamp);
	}

}
