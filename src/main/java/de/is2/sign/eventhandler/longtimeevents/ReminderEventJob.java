/*
 * Runs the reminder job: it finds sessions that are neither deleted nor completed and starts a
 * reminder for each one whose last modification is at least a configured number of days ago. Two
 * configurations, extern and session, each have an on/off flag, a day count, a "how" of email or
 * callback, and an address or callback string that is passed to InSignEventActionHandler. Sessions
 * flagged extern use the extern configuration when it is on. Every other session, including extern
 * ones when extern reminders are off, uses the session configuration when that is on.
 */
package de.is2.sign.eventhandler.longtimeevents;

import de.is2.sign.eventhandler.events.InSignEventActionHandler;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.model.accessor.SessionDAO;
import de.is2.sign.service.model.accessor.SessionStore;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class to start a job, that sends a reminder for unfinished sessions
 * 
 */
public class ReminderEventJob
{
  @Value("${extern.delay.reminder}")
  private boolean externReminder;

  @Value("${extern.delay.reminder.time}")
  private Integer externTimeInDays;

  /**
   * Only "email" and "callback" trigger an action; any other value makes a due session do nothing.
   */
  @Value("${extern.delay.reminder.how}")
  private String externHow;

  /**
   * Passed to sendEmail as the address. When blank, the session's extern address is used, and
   * after that each extern user's own recipient.
   */
  @Value("${extern.delay.reminder.email}")
  private String externEmail;

  /**
   * Uses the "METHOD,url" format that doCallback splits at the first comma.
   */
  @Value("${extern.delay.reminder.callback}")
  private String externCallback;

  @Value("${session.delay.reminder}")
  private boolean sessionReminder;

  @Value("${session.delay.reminder.time}")
  private Integer sessionTimeInDays;

  @Value("${session.delay.reminder.how}")
  private String sessionHow;

  @Value("${session.delay.reminder.email}")
  private String sessionEmail;

  @Value("${session.delay.reminder.callback}")
  private String sessionCallback;

  @Autowired
  private SessionDAO sessionDao;

  @Autowired
  private SessionStore sessionStore;

  @Autowired
  private InSignEventActionHandler actionHandler;

  /**
   * Runs in one transaction and returns at once when both reminder kinds are off.
   */
  @Transactional
  public void doit() throws Exception
  {
    // If this job should't be executed
    if (!externReminder && !sessionReminder)
    {
      return;
    }
    Log.jlog.info("Reminder cron job start externReminder=" + externReminder + " sessionReminder=" + sessionReminder);

    // Search for all unfinished sessions that may need a reminder
    SessionSearchFilter filter = new SessionSearchFilter();
    // Completed and deleted sessions are excluded, and documents are not requested, because only
    // the session metadata is checked.
    filter.setWithoutDeleted(true);
    filter.setWithoutCompleted(true);
    filter.setWithDocs(false);
    Collection<SessionInfo> sessionInfos = sessionDao.findSessions(filter);
    Log.jlog.debug("Reminder Job: traversing " + sessionInfos.size() + " sessions");
    for (SessionInfo sessionInfo : sessionInfos)
    {
      // Formatting the current date with a date-only format and parsing it back drops the time of
      // day, so now is midnight of today in the default locale and time zone.
      String strnow = DateFormat.getDateInstance().format(new Date());
      Date now = DateFormat.getDateInstance().parse(strnow);

      long modifiedTime = sessionInfo.getModified().getTime();
      if (Log.jlog.isDebugEnabled())
      {
        Log.jlog.debug("Reminder Job: checking unfinished session " + sessionInfo.getSessionid() + " last modification "
            + DateFormat.getDateInstance().format(new Date(modifiedTime)));
      }
      // The value is 86,400,000, one day as Date.getTime() counts it. The long cast below is
      // applied before multiplying, so 30 days gives 2,592,000,000 without int overflow.
      int oneDayInSeconds = (24 * 60 * 60 * 1000);
      // Extern reminders on
      if (externReminder && sessionInfo.getExtern())
      {
        // The due date is truncated to midnight in the same way. For example, a session modified
        // on day D at 15:40 with 3 days configured gives D+3 at 00:00, so every run from day D+3
        // on finds it due.
        String strRemindeDate =
            DateFormat.getDateInstance().format(new Date(modifiedTime + (long) oneDayInSeconds * externTimeInDays));
        Date remindeDate = DateFormat.getDateInstance().parse(strRemindeDate);
        // if now is on or after reminde date
        if (now.after(remindeDate) || now.equals(remindeDate))
        {
          if (externHow.equals("email"))
          {
            // Send email
            actionHandler.sendEmail("extern", externEmail, sessionInfo);
          }
          else if (externHow.equals("callback"))
          {
            // Perform callback
            actionHandler.doCallback("extern", externCallback, sessionInfo);
          }
        }
      }
      // Session reminders on
      else if (sessionReminder)
      {
        // Also reached by extern sessions when extern reminders are off. The same day truncation
        // applies here with sessionTimeInDays.
        String strRemindeDate =
            DateFormat.getDateInstance().format(new Date(modifiedTime + (long) oneDayInSeconds * sessionTimeInDays));
        Date remindeDate = DateFormat.getDateInstance().parse(strRemindeDate);
        // if now is on or after reminde date
        if (now.after(remindeDate) || now.equals(remindeDate))
        {
          // As in the extern branch, only "email" and "callback" lead to an action, and the kind
          // passed on is "session".
          if (sessionHow.equals("email"))
          {
            // Send email
            actionHandler.sendEmail("session", sessionEmail, sessionInfo);
          }
          else if (sessionHow.equals("callback"))
          {
            // Perform callback
            actionHandler.doCallback("session", sessionCallback, sessionInfo);
          }
        }
      }
    }
    Log.jlog.info("Reminder cron job stop");
  }

}
