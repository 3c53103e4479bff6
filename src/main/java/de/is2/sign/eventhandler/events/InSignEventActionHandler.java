/*
 * Carries out the reminder action chosen for an unfinished session: either a templated email or an
 * HTTP callback. sendEmail first settles the recipient through resolveMailAdressPlaceholder, then
 * fills German message templates through resolveTextPlaceholder, which puts customer, berater and
 * session names in via the PlaceholderResolver, and hands subject and body to the MailingEngine.
 * doCallback splits a "METHOD,url" string, optionally appends the session id as a query parameter,
 * and runs the request with an HTTP client that is created and closed on each call. Errors from
 * sending mail and from the HTTP request are logged and not rethrown.
 */
package de.is2.sign.eventhandler.events;

import de.is2.sign.extern.ExternLinkBuilder;
import de.is2.sign.mail.MailPlaceholder;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.mail.PlaceholderResolver;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.validation.EmailListValidator;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Performs reminder actions (emails and callbacks) for sessions
 *
 *
 */
@Component
public class InSignEventActionHandler
{

  @Autowired
  private UserAccessor userAccessor;

  @Autowired
  private MessageSource messageSource;

  @Autowired
  private PlaceholderResolver placeholderResolver;

  @Autowired
  private InSignBaseService baseservice;

  @Autowired
  @Qualifier("externLinkBuilder")
  private ExternLinkBuilder externLinkBuilder;

  @Autowired
  private MailingEngine mailingengine;

  /**
   * When true, doCallback appends the session id to the callback url as the insignsessionid query
   * parameter.
   */
  @Value("${session.sendSessionidToCallback}")
  private boolean sendSessionidToCallback;

  /**
   * Generate email message and calls mailingengine
   *
   * @param kind
   *            email to customer or berater
   * @param email
   *            recipient email address or empty if nothing special
   * @param sessionInfo
   *            session data
   */
  public void sendEmail(String kind, String email, SessionInfo sessionInfo)
  {
    // Check routine for email (additional validation for notifications)
    String recipient = resolveMailAdressPlaceholder(email, kind, sessionInfo);
    // At this point recipient is the configured address or, if that is blank, the session's extern
    // or berater address. It is "" only when both are missing or kind is neither "extern" nor
    // "session".
    String text = "";
    String subject = "";
    EmailListValidator validator = new EmailListValidator();
    // sub is passed as the first sendmail argument and stays null in both branches.
    String sub = null;
    // Build message content for customer
    if (kind.equals("extern"))
    {
      subject = messageSource.getMessage("extern.reminder.subject", null, Locale.GERMAN);
      subject = resolveTextPlaceholder(subject, "subject", sessionInfo);
      // The session is loaded to reach its extern users. Each user gets a separate mail whose link
      // is built from that user's own token.
      Session s = baseservice.getSessionAccessor().loadSession(sessionInfo.getSessionid(), null, null);
      for (ExternUser eu : s.getExternUserList())
      {
        // Each user has its own try, so an exception for one recipient is logged and the loop goes
        // on with the next user.
        try
        {
          if (StringUtils.isBlank(recipient) && StringUtils.isBlank(eu.getRecipient()))
          {
            Log.jlog.error("Reminder Job: E-Mail address for session " + sessionInfo.getSessionid() + " is invalid or empty.");
            continue;
          }

          // A non-blank configured or session-level recipient overrides every extern user's own
          // address, so in that case every user's link goes to the same address.
          String rec = StringUtils.isBlank(recipient) ? eu.getRecipient() : recipient;
          if (validator.isValid(rec, null) && StringUtils.isNotBlank(rec))
          {
            Log.jlog.debug("Reminder Job: sendMail for extern: email=" + email);
            // The link and link text are put into the body template first, and the name
            // placeholders are then resolved in the assembled text.
            text =
                externLinkBuilder.buildMailTextwithExternLink(messageSource.getMessage("extern.reminder.text",
                    null, Locale.GERMAN),
                    externLinkBuilder.buildLink(eu.getToken()),
                    messageSource.getMessage("extern.reminder.linktext", null, Locale.GERMAN));
            text = resolveTextPlaceholder(text, "extern", sessionInfo);
            mailingengine.sendmail(sub, rec, null, null, subject, text);
          }
          else
          {
            Log.jlog.error("Reminder Job: E-Mail address " + recipient + " for session " + sessionInfo.getSessionid()
                + " is invalid or empty.");
          }
        }
        catch (Exception e)
        {
          Log.jlog.error("Error sending mail for reminder", e);
        }
      }

    }
    // Build message content for berater
    else if (kind.equals("session"))
    {
      // Only one mail goes to the berater. Its body is resolved with a null kind, which fills
      // BERATERNAME and SESSIONNAME, and its subject fills SESSIONNAME only.
      if (validator.isValid(recipient, null) && StringUtils.isNotBlank(recipient))
      {
        Log.jlog.debug("Reminder Job: sendMail for session: email=" + email);
        text = messageSource.getMessage("session.reminder.text", null, Locale.GERMAN);
        text = resolveTextPlaceholder(text, null, sessionInfo);
        subject = messageSource.getMessage("session.reminder.subject", null, Locale.GERMAN);
        subject = resolveTextPlaceholder(subject, "subject", sessionInfo);
        try
        {
          mailingengine.sendmail(sub, recipient, null, null, subject, text);
        }
        catch (Exception e)
        {
          Log.jlog.error("Error sending mail for reminder", e);
        }
      }
      else
      {
        Log.jlog.error("Reminder Job: E-Mail address " + recipient + " for session " + sessionInfo.getSessionid()
            + " is invalid or empty.");
      }
    }
  }

  public void doCallback(String kind, String callback, SessionInfo sessionInfo)
  {
    // All spaces are removed and the string is split at its first comma. For example, "GET ,
    // cb?a=1" becomes method "GET" and url "cb?a=1", so any later commas stay in the url.
    callback = callback.trim().replaceAll(" ", "");
    String method = callback.substring(0, callback.indexOf(','));
    String url = callback.substring(callback.indexOf(',') + 1, callback.length());
    if (sendSessionidToCallback)
    {
      // A url that already has a query string gets the id added with "&", otherwise with "?". For
      // example, "cb?a=1" becomes "cb?a=1&insignsessionid=" followed by the id.
      if (url.contains("?"))
      {
        url += "&insignsessionid=" + sessionInfo.getSessionid();
      }
      else
      {
        url += "?insignsessionid=" + sessionInfo.getSessionid();
      }
    }

    Log.jlog.debug("Reminder Job: doCallback for " + kind + ": url=" + url + " method=" + method);
    CloseableHttpClient client = HttpClients.createDefault();
    HttpUriRequest request = null;
    CloseableHttpResponse response = null;
    // The method is matched case-insensitively, so "post" and "POST" both build an HttpPost.
    if (method.toUpperCase().equals("GET"))
    {
      request = new HttpGet(url);
    }
    else if (method.toUpperCase().equals("POST"))
    {
      request = new HttpPost(url);
    }
    try
    {
      response = client.execute(request);
      Log.jlog.debug("Reminder Job: Error calling " + url + " returns HTTP " + response.getStatusLine().getStatusCode());
      // Any status other than 200 is turned into an exception and thrown into the catch below. It
      // is therefore logged and never reaches the caller.
      if (response.getStatusLine().getStatusCode() != 200)
      {
        Exception e = new Exception(response.getStatusLine().getReasonPhrase());
        Log.jlog.error("Reminder Job: Error calling " + url, e);
        throw e;
      }
    }
    catch (Exception e)
    {
      Log.jlog.error("Reminder Job: Error calling " + url, e);
    }
    finally
    {
      // The response and the client are closed in separate try blocks, so an IOException from one
      // close still lets the other run.
      try
      {
        if (response != null)
        {
          response.close();
        }
      }
      catch (IOException e)
      {
        Log.jlog.error("Reminder Job: Error calling " + url, e);
      }
      try
      {
        client.close();
      }
      catch (IOException e)
      {
        Log.jlog.error("Reminder Job: Error calling " + url, e);
      }
    }
  }

  /**
   * Resolve mail address placeholder for a custom template. Description is in the corresponding
   * message.properties
   *
   * @param toReplace
   *            replacement value
   * @param kind
   *            kind of email user
   * @param sessionInfo
   *            session data
   * @return finished text
   */
  private String resolveMailAdressPlaceholder(String toReplace, String kind, SessionInfo sessionInfo)
  {
    String replaced = "";
    String custEmail = sessionInfo.getEmpfaengerExtern();
    // The berater's email is looked up for every kind, although only the "session" branch uses it.
    String beraterEmail = userAccessor.getUser(sessionInfo.getUser()).getEmail();

    if (kind.equals("extern"))
    {
      // A blank or whitespace-only configured address falls back to the session address. A null
      // fallback is turned into "" by the return below.
      replaced = toReplace.trim().equals("") ? custEmail : toReplace;
    }
    else if (kind.equals("session"))
    {
      replaced = toReplace.trim().equals("") ? beraterEmail : toReplace;
    }

    // return customer/berater email address
    return replaced != null ? replaced : "";
  }

  /**
   * Resolve text placeholder for a custom template. Description is in the corresponding
   * message.properties
   *
   * @param input
   *            text containing placeholders
   * @param kind
   *            "extern", "subject" or null for a berater mail
   * @param sessionInfo
   *            session data
   * @return finished text
   */
  private String resolveTextPlaceholder(String input, String kind, SessionInfo sessionInfo)
  {
    String output = "";
    // The berater's full name is fetched once and used by both the extern and the null-kind
    // branches.
    String beratername = userAccessor.getUser(sessionInfo.getUser()).getFullName();
    // Routine for building a custom customer message
    if (kind != null && kind.equals("extern"))
    {
      // The customer name gets a leading space, so a missing name turns into "" and no stray space
      // is left in the text.
      String customername = sessionInfo.getDisplaycustomer() != null ? " " + sessionInfo.getDisplaycustomer() : "";
      // customer name
      output = placeholderResolver.resolve(input, customername, MailPlaceholder.CUSTOMERNAME);
      // berater name
      output =
          placeholderResolver.resolve(output, beratername != null ? beratername : "Ihr Berater",
              MailPlaceholder.BERATERNAME);

    }
    else
    {
      // The "subject" kind resolves only SESSIONNAME and returns early. The extern and null kinds
      // fall through and also resolve SESSIONNAME after their name placeholders.
      if (kind != null && kind.equals("subject"))
      {
        // session name
        output = placeholderResolver.resolve(input, sessionInfo.getDisplayname(), MailPlaceholder.SESSIONNAME);
        return output;
      }
      else if (kind == null)
      {
        // berater name
        output = placeholderResolver.resolve(input, beratername != null ? " " + beratername : "", MailPlaceholder.BERATERNAME);
      }
    }
    // session name
    output = placeholderResolver.resolve(output, sessionInfo.getDisplayname(), MailPlaceholder.SESSIONNAME);

    return output;
  }

  public ExternLinkBuilder getExternLinkBuilder()
  {
    return externLinkBuilder;
  }

  public boolean isSendSessionidToCallback()
  {
    return sendSessionidToCallback;
  }
}
