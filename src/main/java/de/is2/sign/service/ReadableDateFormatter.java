/*
 * Formats dates relative to a reference time, with German texts. The constructor computes the
 * starts of yesterday, today and tomorrow once, in the default time zone. format compares each
 * date with the now passed to it and with these fixed bounds. The day bounds therefore stay those
 * of the constructor's time even if format later gets a different now.
 */
package de.is2.sign.service;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats a date relative to "now" for the session lists: "gerade eben", "vor 5 Minuten",
 * "heute, 14:05 Uhr", "gestern, 09:30 Uhr", otherwise the plain date "03.02.2015".
 * The day boundaries come from the reference time given to the constructor.
 */
public class ReadableDateFormatter
{
  private static final long MINUTE = 60L * 1000L;

  private final Date startOfYesterday;

  private final Date startOfToday;

  private final Date startOfTomorrow;

  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

  public ReadableDateFormatter(Date now)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(now);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    startOfToday = cal.getTime();
    // From today's midnight, one day back gives yesterday's start and two days forward gives
    // tomorrow's. Calendar handles month ends: 1 March 00:00 gives 28 or 29 February.
    cal.add(Calendar.DAY_OF_MONTH, -1);
    startOfYesterday = cal.getTime();
    cal.add(Calendar.DAY_OF_MONTH, 2);
    startOfTomorrow = cal.getTime();
  }

  /**
   * Dates in the last hour are given in minutes, other dates of today and yesterday with their
   * time, older or future dates as date only.
   */
  public String format(Date date, Date now)
  {
    // diff is negative for future dates, which skips both minute branches. Example: 90 seconds ago
    // gives 'vor 1 Minute' (90000 / 60000 = 1), and 45 minutes ago gives 'vor 45 Minuten'.
    long diff = now.getTime() - date.getTime();
    if (diff >= 0 && diff < MINUTE)
      return "gerade eben";
    if (diff >= 0 && diff < 60 * MINUTE)
    {
      long minutes = diff / MINUTE;
      return "vor " + minutes + (minutes == 1 ? " Minute" : " Minuten");
    }
    // Reached for dates an hour or more in the past and for all future dates, so a future time
    // later today still reads 'heute'.
    if (!date.before(startOfToday) && date.before(startOfTomorrow))
      return "heute, " + timeFormat.format(date) + " Uhr";
    if (!date.before(startOfYesterday) && date.before(startOfToday))
      return "gestern, " + timeFormat.format(date) + " Uhr";
    return dateFormat.format(date);
  }
}
