/*
 * Contract for turning a Date into text in two variants, with and without the time.
 */
package de.is2.sign.util;

import java.util.Date;

public interface IDateFormatter {
	String format(Date d);
	String formatDateOnly(Date d);
}
