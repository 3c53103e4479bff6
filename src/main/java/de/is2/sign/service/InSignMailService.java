package de.is2.sign.service;

import de.is2.sign.mail.MailAttachmentCreator;
import de.is2.sign.mail.MailPlaceholder;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.mail.PlaceholderResolver;
import de.is2.sign.security.LogoutService;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.MailData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONMailDataResult;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;
import de.is2.sign.util.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.runtime.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This class provides services for the Widgets. It cares about the E-Mail and SMS-Handling of the Widget.
 */
@Controller
@RequestMapping(value="/mail")
public class InSignMailService
{
  /**
   * A regex for String.split rather than a literal: either a comma or a semicolon separates
   * entries.
   */
  public final static String MAIL_SEPARATOR = "[,;]"; 

  @Autowired
  @Qualifier("inSignDocumentService")
  private InSignDocumentService documentService;

  // ---------------------------------------------------------------------------

  @Autowired
  @Qualifier("userAccessor")
  protected UserAccessor userAccessor;

  // ---------------------------------------------------------------------------

  @Autowired
  @Qualifier("inSignBaseService")
  protected InSignBaseService baseservice;

  // ---------------------------------------------------------------------------

  @Autowired
  @Qualifier("inSignMailConfigImmutable")
  private InSignMailConfigImmutable inSignMailConfigImmutable;

  // ---------------------------------------------------------------------------  

  @Autowired
  @Qualifier("mailingEngine")
  private MailingEngine mailingEngine;

  // ---------------------------------------------------------------------------  

  @Autowired
  @Qualifier("smsSender")
  private ISMSSender smsSender;

  // ---------------------------------------------------------------------------  

  @Autowired
  @Qualifier("placeholderResolver")
  private PlaceholderResolver placeholderResolver;

  // ---------------------------------------------------------------------------  

  @Autowired
  private MailAttachmentCreator mailAttachmentCreator;

  // ---------------------------------------------------------------------------

  @Autowired
  private MailTemplate mailTemplate;

  // ---------------------------------------------------------------------------

  @Autowired
  @Qualifier("logoutService")
  private LogoutService logoutService;

  // ---------------------------------------------------------------------------

  @Autowired
  @Qualifier("appIDGenerator")
  private AppIDGenerator appIDGenerator;
  

  // ===========================================================================

  /**
   * This method loads the e-mail data stored in the session.
   * 
   * @param sessionLoadable
   *          The session to read the e-mail data from.
   * @param extern
   *          If this parameter is true, the external parameters will be loaded.
   * @param fertig
   *          If this parameter is true, the texts for the finished documents will be loaded.
   * @param mustberead
   *          If this parameter is true, the texts for documents that must be read will be loaded.
   * @param request
   * @return The data of an e-mail.
   * @throws Exception
   */
  @RequestMapping(value = "/get/data", method =
  {
    RequestMethod.GET, RequestMethod.POST
  },
    consumes =
    {
      "application/json", "application/xml"
    },
    produces =
    {
      "application/json", "application/xml"
    })
  @ResponseBody
  @Secured("CONTENT_OWNER")
  public JSONMailDataResult getMailData(@RequestParam(value = "sessionid") SessionLoadable sessionLoadable,
    @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
    @RequestParam(value = "extern", required = false) boolean extern,
    @RequestParam(value = "fertig", required = false) boolean fertig,
    @RequestParam(value = "mustberead", required = false) boolean mustberead,
    HttpServletRequest request) throws Exception
  {
    JSONMailDataResult response = new JSONMailDataResult();

    // Locks the SessionLoadable instance of this request; sendAllDocuments and
    // downloadDocumentsProtected lock baseservice.getSemaphore(...) instead.
    synchronized (sessionLoadable)
    {
      Session session = sessionLoadable.getSession();
      MailData mailData = session.getMaildata();

      String empfaenger;
      String empfaengerKopie;
      String empfaengerBCC;
      String empfaengerSMS;
      String subject;
      String text;

      if (extern)
      {
        // nur externe User, die per EMail eingeladen wurden.
        empfaenger = mailData.getEmpfaengerExtern();
        empfaengerKopie = mailData.getEmpfaengerCCExtern();
        empfaengerBCC = mailData.getEmpfaengerBCCExtern();
        empfaengerSMS = mailData.getEmpfaengerSMSExtern();
        subject = mailData.getSubject_extern();
        text = mailData.getText_extern();
      }
      else
      {
        empfaenger = mailData.getEmpfaenger();
        empfaengerKopie = mailData.getEmpfaengerKopie();
        empfaengerBCC = mailData.getEmpfaengerBCC();
        empfaengerSMS = mailData.getEmpfaengerSMS();
        if (fertig)
        {
          subject = mailData.getSubject_fertig();
          // The text variant depends on whether attachments are encrypted; the subject does not.
          text = session.getSessionConfigMutable().getAnhangVerschluesseln() ? mailData.getText_fertig() : mailData.getText_nozip_fertig();
        }
        else if (mustberead)
        {
          if (session.isAushaendigungBestaetigungspflichtRelevant())
          {
            // Writes the resolved text back into the session's MailData, so this GET call changes
            // stored state and later calls start from the stored result. With encryption on, the
            // source is the stored text_mustberead. With it off, the nozip variant is read each
            // time and stays unchanged. Without a relevant confirmation duty, the link text
            // placeholder is replaced by an empty string.
            mailData.setText_mustberead(placeholderResolver.resolve((session.getSessionConfigMutable().getAnhangVerschluesseln() ? mailData.getText_mustberead() : mailData.getText_nozip_mustberead()),
              session.getSessionConfigImmutable().getDefaultTextMustbereadBestaetigungslink(),
              MailPlaceholder.BESTAETIGUNGSLINKTXT));
            // With encryption on, this checks the text just resolved above; with it off, it checks
            // the unchanged nozip variant. When BESTAETIGUNGSLINK is missing, the configured
            // default link text is appended after two HTML line breaks.
            if (!placeholderResolver.placeholderFound((session.getSessionConfigMutable().getAnhangVerschluesseln() ? mailData.getText_mustberead() : mailData.getText_nozip_mustberead()), MailPlaceholder.BESTAETIGUNGSLINK))
              mailData.setText_mustberead(mailData.getText_mustberead() + "<br><br>" + session.getSessionConfigImmutable().getDefaultTextMustbereadBestaetigungslink());
          }
          else
            mailData.setText_mustberead(placeholderResolver.resolve((session.getSessionConfigMutable().getAnhangVerschluesseln() ? mailData.getText_mustberead() : mailData.getText_nozip_mustberead()), "", MailPlaceholder.BESTAETIGUNGSLINKTXT));
            
          // The text is read from text_mustberead in both encryption modes, because the lines
          // above have already stored the chosen variant there.
          subject = mailData.getSubject_mustberead();
          text = mailData.getText_mustberead();
        }
        else
        {
          // eigentliches Dokument
          subject = mailData.getSubject_orignalunterlagen();
          text = session.getSessionConfigMutable().getAnhangVerschluesseln() ? mailData.getText_orignalunterlagen() : mailData.getText_nozip_orignalunterlagen();
        }
      }

      setMailData(response, session, empfaenger, empfaengerKopie, empfaengerBCC, empfaengerSMS, subject, text);
    }
    return response;
  }

  // ---------------------------------------------------------------------------

  private JSONMailDataResult setMailData(JSONMailDataResult mailData, Session session, String recipient, String recipientCC,
    String recipientBCC, String recipientSMS, String subject, String text)
  {
    mailData.setRecipient(recipient);
    mailData.setRecipientcc(recipientCC);
    mailData.setRecipientbcc(recipientBCC);
    mailData.setRecipientsms(recipientSMS);
    // Only subject and text go through placeholder resolution; recipient lists are returned as
    // stored.
    mailData.setSubject(resolveMailPlaceholders(session, subject));
    mailData.setText(resolveMailPlaceholders(session, text));

    mailData.setError(0);
    mailData.setMessage("OK");

    return mailData;
  }

  // ---------------------------------------------------------------------------

  /**
   * Replaces all placeholders in the input string.
   * 
   * @param session
   * @param externUser
   *          Not used yet.
   * @param input
   *          Placeholders will be replaced in this string.
   * @return The transformed string.
   */
  public String resolveMailPlaceholders(Session session, ExternUser externUser, String input)
  {
    // externUser is ignored; this behaves like the two-argument overload.
    return resolveMailPlaceholders(session, input, null);
  }

  // ---------------------------------------------------------------------------

  public String resolveMailPlaceholders(Session session, String input)
  {
    return resolveMailPlaceholders(session, input, null);
  }

  // ---------------------------------------------------------------------------

  public String resolveMailPlaceholders(Session session, String input, String passwordinput)
  {
    String displaycustomer = session.getDisplaycustomer();
    // Prefixes a space so the name can follow other text directly: "Meier" becomes " Meier", while
    // null or blank becomes "".
    String customerName = (displaycustomer == null || displaycustomer.trim().isEmpty() ? "" : " " + displaycustomer);
    return resolveMailPlaceholders(session, input, passwordinput, customerName, null);
  }

  // ---------------------------------------------------------------------------

  /**
   * This method calls the placeholder resolver to replace all placeholders in the input string.
   * 
   * @param session
   * @param input
   *          This string will be transformed.
   * @param passwordinput
   *          An arbitrary string to be inserted.
   * @param customerName
   *          An arbitrary string to be inserted.
   * @param bestaetigungslink
   *          An arbitrary string to be inserted as confirmation link.
   * @return The transformed string.
   */
  public String resolveMailPlaceholders(Session session, String input, String passwordinput, String customerName, String bestaetigungslink)
  {
    String passwordZip = getInSignMailConfigImmutable().getZippassword();
    String sessionName = IOUtil.cleanVorgangsname(session.getDisplayname());
    // Through the overloads above, customerName is never null here; the displaycustomer fallback
    // applies only to direct callers that pass null.
    String cleanedCustomerName = IOUtil.cleanVorgangsname(customerName != null ? customerName : session.getDisplaycustomer());

    String password2set = null;
    // Only null selects the session's transaction number; an empty string is inserted as given.
    if (passwordinput != null)
      password2set = passwordinput;
    else
      password2set = session.getTransaktionsnummer();

    String beraterName = session.getInitalSessionConfiguration().getUserFullName();
    String externBetreff = session.getMaildata().getSubject_extern();

    // TODO: Use values of session object instead:
    return placeholderResolver.resolvePlaceholders(input, passwordZip, sessionName, password2set, cleanedCustomerName, beraterName, externBetreff, bestaetigungslink);
  }

  // ---------------------------------------------------------------------------

  /**
   * This method tries to send all unsigned or signed documents via email attachments. It also sends sms.
   * 
   * @param input
   *          This object contains information about the email.
   * @param session
   * @param request
   * @return A JSON object with error information.
   * @throws Exception
   */
  @DocumentedType("Dokumentenpaket per Email versenden")
  @ResponseBody
  @RequestMapping(value = "/send", method =
  {
    RequestMethod.POST, RequestMethod.GET
  },
    consumes =
    {
      "application/json", "application/xml"
    },
    produces =
    {
      "application/json", "application/xml"
    })
  @Secured("CONTENT_OWNER")
  public JSONBasicResult sendAllDocuments(@RequestBody JSONSendDocuments input, @RequestParam(value = "sessionid") SessionLoadable session,
    @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
    HttpServletRequest request) throws Exception
  {
    JSONBasicResult result = null;
    // Serialises sends per session id with downloadDocumentsProtected, which uses the same
    // semaphore.
    synchronized (baseservice.getSemaphore(session.getSessionid()))
    {
      result = sendAllDocuments(session.getSession(), input, inSignMailConfigImmutable, request);
    }
    return result;
  }

  /**
   * This method is called by {@see sendAllDocuments}.
   * 
   * @param session
   * @param input
   * @param config
   * @param request
   * @return The result in JSON format.
   * @throws ValidationException
   * @throws SmsSendingException 
   */
  public JSONBasicResult sendAllDocuments(Session session, JSONSendDocuments input, InSignMailConfigImmutable config, HttpServletRequest request) throws ValidationException, SmsSendingException
  {
    // A validation error in the input returns before anything is created or sent.
    JSONBasicResult output = (JSONBasicResult)getBaseservice().validate(input, JSONBasicResult.class);
    if (output.getError() != 0)
      return output;

    // create the Aushaendigung object for this session
    Aushaendigung aushaendigung = new Aushaendigung();
    String sender = getSender(session, input); 
    
    String rootURL = baseservice.trySettingBaseUrl(request);
    
    String subject = input.getSubject();
    String textToAppend = "";

    ArrayList<MailAttachment> attachments = null;

    try
    {
      attachments = createAttachments(input, session, aushaendigung);
      String sessionId = session.getId();
      // Stays empty unless the session uses e-mail download. It is appended to the mail text only
      // for sending.
      textToAppend = createLinkText(session.getSessionConfigMutable().isDocumentEmailDownload(), sessionId, rootURL);
    }
    catch(Exception e)
    {
      // Failures while building attachments or link text return before the confirmation token is
      // created or any mail is sent.
      output.setError(1);
      output.setMessage("Fehler beim erstellen der Anhänge: " +  e.getLocalizedMessage());
      getBaseservice().validate(output);
      return output;
    }

    String text = input.getText();

    if (session.isAushaendigungBestaetigungspflichtRelevant())
    {
      // A fresh token is made for every send. The link is rootURL followed by this relative path
      // and the token.
      String token = appIDGenerator.createID64();
      String link = "/aushaendigung/bestaetigen?token=" + token;
      // The default text is appended before the resolve call below, so any BESTAETIGUNGSLINK
      // placeholder it holds is replaced as well. Swapping the two steps would leave that
      // placeholder unresolved.
      if (!placeholderResolver.placeholderFound(text, MailPlaceholder.BESTAETIGUNGSLINK))
        text = text + "<br><br>" + session.getSessionConfigImmutable().getDefaultTextMustbereadBestaetigungslink();
      text = placeholderResolver.resolve(text, rootURL + link, MailPlaceholder.BESTAETIGUNGSLINK);
      // The token is kept on the Aushaendigung, which reaches the session only at the end of
      // saveMailInfosAndAushaendigung.
      aushaendigung.setBestaetigungsToken(token);
    }

    try
    {
      mailingEngine.sendmail(sender, input.getRecipient(), input.getRecipientcc(), input.getRecipientbcc(), subject, text + textToAppend, attachments);
    }
    catch(MessagingException e)
    {
      output.setError(1);
      output.setMessage("Fehler beim Versenden der eMail: " +  e.getLocalizedMessage());
      getBaseservice().validate(output);
      return output;
    }
    catch(IOException e)
    {
      output.setError(1);
      output.setMessage("Fehler beim Versenden der eMail: " +  e.getLocalizedMessage());
      getBaseservice().validate(output);
      return output;
    }

    try
    {
      // Runs only after the document mail was sent. On failure the method returns before anything
      // is saved in the session.
      sendPassword(session, input, config, aushaendigung, sender);
    }
    catch(SmsSendingException e)
    {
      // SMS errors are logged and their own message is returned, without the prefix that mail
      // errors get.
      Log.jlog.warn("Fehler beim Versenden von SMS: ", e);
      output.setError(1);
      output.setMessage(e.getMessage());
      getBaseservice().validate(output);
      return output;
    }
    catch(MessagingException e)
    {
      output.setError(1);
      output.setMessage("Fehler beim Versenden der eMail: " +  e.getLocalizedMessage());
      getBaseservice().validate(output);
      return output;
    }
    catch(IOException e)
    {
      Log.jlog.warn("Fehler beim Versenden der eMail: ", e);
      output.setError(1);
      output.setMessage(e.getMessage());
      getBaseservice().validate(output);
      return output;
    }

    // The saved text carries the resolved confirmation link but not textToAppend, so the stored
    // text never contains the download link block.
    saveMailInfosAndAushaendigung(session, input, request, aushaendigung, subject, text);

    getBaseservice().validate(output);
    return output;
  }

  /**
   * This method adds some text for the download link.
   * 
   * TODO: way too complicated, all parameters are manually set here, this could be automatically done.
   *
   * @param isDocumentEmailDownload
   * @param sessionID
   * @param rootURL
   * @return
   * @throws ParseException
   */
  protected String createLinkText(boolean isDocumentEmailDownload, String sessionID, String rootURL) throws ParseException
  {
    if (isDocumentEmailDownload)
    {
      Map<String, Object> mailTextAttributes = new HashMap<String, Object>();
      mailTextAttributes.put("RootUrl", rootURL);
      mailTextAttributes.put("SessionID", sessionID);
      // The link template comes from the message key "mail.download.link" and is rendered with the
      // attributes RootUrl and SessionID, so these names must match the template.
      StringReader linkReader = new StringReader(getBaseservice().getIs2MessageSource().getMessage("mail.download.link"));
      Template linkTemplate = mailTemplate.installMailTemplate(linkReader, "link");
      return mailTemplate.renderMailTemplate(linkTemplate, mailTextAttributes);
    }
    else
    {
      return "";
    }
  }

  /**
   * This method tries to store the given e-mail data to the instance of the class {@see Aushaendigung}.
   *
   * @param session
   * @param input
   * @param request
   * @param aushaendigung
   * @param subject
   * @param text
   */
  protected void saveMailInfosAndAushaendigung(Session session, JSONSendDocuments input, HttpServletRequest request, Aushaendigung aushaendigung,
    String subject, String text)
  {
    // store recipient data in the session object
    session.getMaildata().setEmpfaenger(input.getRecipient());
    session.getMaildata().setEmpfaengerKopie(input.getRecipientcc());
    session.getMaildata().setEmpfaengerBCC(input.getRecipientbcc());

    // save mail text and subject
    if (input.getSendFertig())
    {
      session.getMaildata().setText_fertig(text);
      session.getMaildata().setSubject_fertig(subject);
    }
    else if (input.getSendMustberead())
    {
      session.getMaildata().setText_mustberead(text);
      session.getMaildata().setSubject_mustberead(subject);
    }
    else
    {
      session.getMaildata().setText_orignalunterlagen(text);
      session.getMaildata().setSubject_orignalunterlagen(subject);
    }

    if (input.isPapier())
    {
      aushaendigung.getTypen().add("Papier");
    }

    if (input.isDatei())
    {
      aushaendigung.getTypen().add("Datei");
    }

    List<String> recipients = parseRecipients(input.getRecipient());
    List<String> recipientscc = parseRecipients(input.getRecipientcc());
    List<String> recipientsbcc = parseRecipients(input.getRecipientbcc());

    // The type order follows the send: "SMS" was added during sendTanSms, then "Papier", "Datei"
    // and "E-Mail" here.
    aushaendigung.getTypen().add("E-Mail");
    aushaendigung.getEmail().addAll(recipients);
    aushaendigung.setTimestamp(new Date());
    aushaendigung.setUserIP(request.getRemoteAddr());

    // List.remove drops only the first "" entry; "a,,b,,c" still keeps one empty string.
    recipientscc.remove("");
    if (!recipientscc.isEmpty())
    {
      aushaendigung.getEmail().addAll(recipientscc);
    }

    recipientsbcc.remove("");
    if (!recipientsbcc.isEmpty())
    {
      aushaendigung.getEmail().addAll(recipientsbcc);
    }

    List<Document> filteredDocs = new ArrayList<Document>();
    // The attachment creator's filter decides which document ids are recorded. This also applies
    // in download-link mode, where no attachments were built; filterDocuments fills the passed
    // list.
    mailAttachmentCreator.filterDocuments(input, session, filteredDocs);
    for (Document doc : filteredDocs)
    {
      aushaendigung.getDocids().add(doc.getId());
    }

    // Only a "fertig" send closes the handover. Both the mustberead send and the
    // original-documents send mark the session's original as handed out.
    if (input.getSendFertig())
    {
      aushaendigung.setAbschliesen(true);
    }
    else
    {
      aushaendigung.setAbschliesen(false);
      session.setSessionAusgehaendigtOriginal(true);
    }
    session.getAusgehaendigt().add(aushaendigung);
    // Accounting is notified only after the handover has been added to the session.
    getBaseservice().getAccountingAdapter().addAushaendigungStatusChange(session, aushaendigung, request, input.getClientInfo());
  }

  /**
   * This method sends TAN via E-Mail or SMS.
   * 
   * TODO: Rename!
   * 
   * @param session
   * @param input
   * @param config
   * @param aushaendigung
   * @param sender
   * @throws SmsSendingException
   * @throws MessagingException
   * @throws IOException
   */
  protected void sendPassword(Session session, JSONSendDocuments input, InSignMailConfigImmutable config,
    Aushaendigung aushaendigung, String sender) throws SmsSendingException, MessagingException, IOException
  {
    // A TAN goes out only when all of these hold: TAN mail is enabled, the attachment creator
    // encrypts zip files, the session asks for encrypted attachments, and documents travel as zip
    // attachments or via download link. Otherwise no TAN is sent by either channel.
    if (config.isSendtanmail() &&
      getMailAttachmentCreator().isEncryptZipFile(config) && session.getSessionConfigMutable().getAnhangVerschluesseln() &&
      (config.isZipattachments() || session.getSessionConfigMutable().isDocumentEmailDownload()))
    {
      // SMS takes precedence over mail. A missing, blank or "nein" SMS recipient falls back to a
      // TAN mail without attachments, sent to the same recipients as the documents.
      if (session.getSessionConfigMutable().isSmsVersandEnabled()
          && hasSmsRecipient(input))
      {
        sendTanSms(session, input.getRecipientsms(), aushaendigung);
      }
      else
      {
        String subject_tan = resolveMailPlaceholders(session, session.getMaildata().getSubject_tan());
        String text_tan = resolveMailPlaceholders(session, session.getMaildata().getText_tan());
        mailingEngine.sendmail(sender, input.getRecipient(), input.getRecipientcc(), input.getRecipientbcc(), subject_tan, text_tan, null);
      }
    }
  }

  /**
   * This method returns the sender's e-mail address given in the input or, if none is given, the e-mail address of the session's user.
   * 
   * TODO: Rename!
   * 
   * @param session
   * @param input
   * @return The e-mail address.
   */
  protected String getSender(Session session, JSONSendDocuments input)
  {
    String sender = input.getSender();
    // A blank sender falls back to the session user's e-mail. If that user is not found, the blank
    // or null input value is returned as is.
    if (sender == null || sender.trim().length() == 0)
    {
      User user = getUserAccessor().getUser(session.getUser());
      if (user != null)
        sender = user.getEmail();
    }
    return sender;
  }

  /**
   * This method creates attachments for the e-mail.
   * 
   * TODO: Put these methods in a helper class.
   * 
   * @param input
   * @param session
   * @param aushaendigung
   * @return
   * @throws Exception
   */
  protected ArrayList<MailAttachment> createAttachments(JSONSendDocuments input, Session session, Aushaendigung aushaendigung)
    throws Exception
  {
    // In download-link mode the mail carries no attachments and the attachment creator is not
    // called; the documents are reached through the link text.
    if (session.getSessionConfigMutable().isDocumentEmailDownload())
      return new ArrayList<MailAttachment>();
    else
      return getMailAttachmentCreator().createAttachments(input, session, aushaendigung);
  }

  /**
   * This method returns all documents of a session, zipped.
   *
   * TODO: Throw some exceptions in an 'elegant' way. This is necessary, because this service returns a binary file.
   *
   * @param sessionid
   * @param resp
   */
  @DocumentedType(value = "Alle Dokumente gepackt in einer ZIP-Datei bekommen", publicapi = true)
  @RequestMapping(value = "documents/download", method = {RequestMethod.GET, RequestMethod.POST})
  @Secured("ROLE_INSIGN_DOWNLOADER")
  public void downloadDocumentsProtected(@RequestParam("sessionid") String sessionid, HttpServletResponse resp, HttpServletRequest request) throws Exception
  {
    // The first load only supplies the id for the semaphore. The session is read again inside the
    // lock, so the zip reflects any send that finished while waiting.
    Session session = getBaseservice().getSessionAccessor().loadSession(sessionid, null, null);
    synchronized (baseservice.getSemaphore(session.getId()))
    {
      session = baseservice.getSessionAccessor().getSession(session.getId());

      InSignMailConfigImmutable config = getInSignMailConfigImmutable();
      ZipFile zippedDocs = getDocumentService().getDocumentsZipped(session, session.getDocumentList(), session.getSignEngineConfig().isEmbedBiometricData(), null, config.getZipencmethod(), true, false);
      String fileName = getMailAttachmentCreator().getNameZippedDocs(session);

      resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
      resp.setContentLength(Long.valueOf(zippedDocs.getFile().length()).intValue());
      FileInputStream inputStream = new FileInputStream(zippedDocs.getFile());
      try
      {
        IOUtils.copy(inputStream, resp.getOutputStream());
      }
      finally
      {
        // Closed in finally so that a failed copy does not leave the file open.
        inputStream.close();
      }
    }
    // Runs after the lock is released, and only if the zip was streamed without an exception.
    getLogoutService().logout(request, resp);
  }

  // ---------------------------------------------------------------------------

  /**
   * This method is called if errors occur in this controller.
   * 
   * @param request
   * @param response
   * @param exp
   * @throws Exception
   */
  @ExceptionHandler(Exception.class)
  public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception
  {
    getBaseservice().handleExceptions(request, response, exp);
  }

  
  // ---------------------------------------------------------------------------
  // Local helper methods for this class:
  

  /**
   * This method tries to send TANs via SMS. Each recipient of a SMS will get its own message.
   * 
   * TODO: Rename!
   * 
   * @param session
   * @param strSmsRecipient a comma or semicolon separated list of mobile phone numbers
   * @param aushaendigung
   */
  protected void sendTanSms(Session session, String strSmsRecipient, Aushaendigung aushaendigung) throws SmsSendingException
  {
    MailData mailData = session.getMaildata();
    mailData.setEmpfaengerSMS(strSmsRecipient);

    // Each number gets its own SMS with the same text. The numbers, the SMS type and empfaengerSMS
    // are stored before the first send, so they are already set if a later send throws.
    final List<String> smsRecipients = parseRecipients(strSmsRecipient);
    aushaendigung.getSms().addAll(smsRecipients);
    aushaendigung.getTypen().add("SMS");

    String text_tan_sms = resolveMailPlaceholders(session, mailData.getText_tan_sms());

    for(String recipient : smsRecipients)
    {
      getSmsSender().sendSMS(text_tan_sms, recipient);
    }
  }


  // ---------------------------------------------------------------------------

  /**
   * This method checks if the given object contains sms recipients.
   * 
   * TODO: Rename!
   *
   * @param input
   * @return
   */
  protected boolean hasSmsRecipient(JSONSendDocuments input)
  {
    String strSmsRecipient = input.getRecipientsms();
    // "nein" in any letter case counts as no recipient, as do null and whitespace-only values.
    return StringUtils.isNotBlank(strSmsRecipient) &&
           false == strSmsRecipient.equalsIgnoreCase("nein");
  }


  // ---------------------------------------------------------------------------

  /**
   * This method parses a string with all recipients of an e-mail.
   * 
   * TODO: Add support for different formats.
   * 
   * @param recipients
   * @return A list with all e-mail addresses.
   */
  protected List<String> parseRecipients(String recipients)
  {
    List<String> recipientList = new ArrayList<String>();
    // Null, empty or whitespace-only input gives an empty, modifiable list.
    if (StringUtils.isNotBlank(recipients))
    {
      // TODO: Check format:
      String[] recipientsSplit = recipients.split(MAIL_SEPARATOR);
      recipientList.addAll(Arrays.asList(recipientsSplit));
    }
    return recipientList;
  }


  // ---------------------------------------------------------------------------
  // Setters and getters:
  
  
  public void setDocumentService(InSignDocumentService documentService)
  {
    this.documentService = documentService;
  }
  
  public InSignDocumentService getDocumentService()
  {
    return documentService;
  }
  
  // ---------------------------------------------------------------------------

  public void setUserAccessor(UserAccessor userAccessor)
  {
    this.userAccessor = userAccessor;
  }
  
  public UserAccessor getUserAccessor()
  {
    return userAccessor;
  }
  
  // ---------------------------------------------------------------------------

  public void setBaseservice(InSignBaseService baseservice)
  {
    this.baseservice = baseservice;
  }

  public InSignBaseService getBaseservice()
  {
    return baseservice;
  }
  
  // ---------------------------------------------------------------------------

  public void setInSignMailConfigImmutable(InSignMailConfigImmutable inSignMailConfigImmutable)
  {
    this.inSignMailConfigImmutable = inSignMailConfigImmutable;
  }

  public InSignMailConfigImmutable getInSignMailConfigImmutable()
  {
    return inSignMailConfigImmutable;
  }

  // ---------------------------------------------------------------------------
  
  public void setMailingEngine(MailingEngine mailingEngine)
  {
    this.mailingEngine = mailingEngine;
  }

  public MailingEngine getMailingEngine()
  {
    return mailingEngine;
  }
  
  // ---------------------------------------------------------------------------

  public ISMSSender getSmsSender()
  {
    return smsSender;
  }

  public void setSmsSender(ISMSSender smsSender)
  {
    this.smsSender = smsSender;
  }
    
  // ---------------------------------------------------------------------------

  public void setPlaceholderResolver(PlaceholderResolver placeholderResolver)
  {
    this.placeholderResolver = placeholderResolver;
  }

  public PlaceholderResolver getPlaceholderResolver()
  {
    return placeholderResolver;
  }
  
  // ---------------------------------------------------------------------------

  public void setMailAttachmentCreator(MailAttachmentCreator mailAttachmentCreator)
  {
    this.mailAttachmentCreator = mailAttachmentCreator;
  }
  
  public MailAttachmentCreator getMailAttachmentCreator()
  {
    return mailAttachmentCreator;
  }

  // ---------------------------------------------------------------------------

  public void setMailTemplate(MailTemplate mailTemplate)
  {
    this.mailTemplate = mailTemplate;
  }

  public MailTemplate getMailTemplate()
  {
    return mailTemplate;
  }

  // ---------------------------------------------------------------------------

  public void setLogoutService(LogoutService logoutService)
  {
    this.logoutService = logoutService;
  }

  public LogoutService getLogoutService()
  {
    return logoutService;
  }  
  
  // ---------------------------------------------------------------------------

  public AppIDGenerator getAppIDGenerator()
  {
    return appIDGenerator;
  }
}
