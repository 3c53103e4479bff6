/*
 * REST controller under /applos that sends a customer or adviser a pairing-code link by SMS or
 * e-mail. sendApplosLink validates the JSON input and calls sendMailOrSMS. That method picks the
 * sender and user id, finds or creates a pairing code in the PairingStore, builds the texts
 * through getMailOrSMSTexts and sends them. The result reports the code, its lifetime and which
 * channel was used. Texts come from the session configuration or message-source defaults and are
 * rendered as Velocity templates; exceptions leaving a handler are passed to the base service.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.PairingCode;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.JSONRequestPairingCodeResult;
import de.is2.sign.service.rest.json.JSONSendApplos;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.runtime.parser.ParseException;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/***
 * 
 * Service fuer Applos Signatur.
 * 
 * 
 */
@org.springframework.stereotype.Controller
@org.springframework.web.bind.annotation.RequestMapping("/applos")
public class InSignApplosService {

  /**
   * Regular expression character class: recipient lists are split at every comma or semicolon;
   * parseRecipients uses it for SMS numbers.
   */
  public static final String MAIL_SEPARATOR = "[,;]"; // ; , oder , alleine

  @org.springframework.beans.factory.annotation.Autowired
  @org.springframework.beans.factory.annotation.Qualifier("userAccessor")
  protected UserAccessor userAccessor;

  @org.springframework.beans.factory.annotation.Autowired
  @org.springframework.beans.factory.annotation.Qualifier("inSignBaseService")
  protected InSignBaseService baseservice;

  @org.springframework.beans.factory.annotation.Autowired
  @org.springframework.beans.factory.annotation.Qualifier("mailingEngine")
  private MailingEngine mailingEngine;

  @org.springframework.beans.factory.annotation.Autowired
  @org.springframework.beans.factory.annotation.Qualifier("smsSender")
  private ISMSSender smsSender;

  @org.springframework.beans.factory.annotation.Autowired
  @org.springframework.beans.factory.annotation.Qualifier("inSignProcessService")
  private InSignProcessService processservice;

  @org.springframework.beans.factory.annotation.Autowired
  private PairingStore pairingStore = null;

  @org.springframework.beans.factory.annotation.Autowired
  private MailTemplate mailTemplate;

  /**
   * Value of the property extern.config.link; when it is non-empty it replaces the request's base
   * URL in all generated links.
   */
  @org.springframework.beans.factory.annotation.Value("${extern.config.link}")
  private String externConfigLink;

  /***
   * 
   * Rest Service zum Generieren eines PairingCodes. Der PairingCode wird per
   * Mail oder Sms versendet.
   * 
   * */
  @de.is2.sign.service.rest.json.DocumentedType("Link für Applose Unterschrift per Sms oder E-Mail versenden")
  @org.springframework.web.bind.annotation.ResponseBody
  @org.springframework.web.bind.annotation.RequestMapping(value = "/send", method = {
      org.springframework.web.bind.annotation.RequestMethod.POST,
      org.springframework.web.bind.annotation.RequestMethod.GET }, consumes = { MediaType.APPLICATION_JSON_VALUE,
          MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
              MediaType.APPLICATION_XML_VALUE })
  @org.springframework.security.access.annotation.Secured("CONTENT_OWNER")
  public JSONRequestPairingCodeResult sendApplosLink(
      @RequestParam(value = "sessionid") final Session session,
      @RequestBody JSONSendApplos input,
      HttpServletRequest request
      ) throws Exception {

    // validate builds the result object of the given class; a non-zero error code means the input
    // failed validation, and that result is returned unchanged.
    final JSONRequestPairingCodeResult ret = (JSONRequestPairingCodeResult) getBaseservice()
        .validate(input, JSONRequestPairingCodeResult.class);

    if (ret.getError().intValue() != 0) {
      // Eingabe ist nicht valide
      return ret;
    }

    // A recipient value that is blank or equals "nein" in any case counts as absent, so this error
    // needs both channels to be absent.
    if (!hasEmailRecipient(input) && !hasSmsRecipient(input)) {
      ret.setError(1);
      ret.setMessage("Fehler beim Versenden einer E-Mail oder Sms: Kein Empfänger eingegeben.");
      return ret;
    }

    PairingCode pairingCode = null;

    // SMS failures report only the exception's message, while any other failure is reported as an
    // e-mail error with a prefix; in both cases error becomes 1 and no code is filled in.
    try {
      pairingCode = sendMailOrSMS(input, session, request);
    } catch (SmsSendingException e) {
    	Log.jlog.warn("Fehler beim Versenden einer Sms: ", e);
    	ret.setError(1);
    	ret.setMessage("" + e.getLocalizedMessage());
    	return ret;
    } catch (Exception e) {
      Log.jlog.warn("Fehler beim Versenden einer E-Mail: ", e);
      ret.setError(1);
      ret.setMessage("Fehler beim Versenden einer E-Mail: " + e.getLocalizedMessage());
      return ret;
    }

    // When no code object came back, the code from the input is used both for the lifetime lookup
    // and in the result.
    long lifetimeForCode = getPairingStore().getApplosPairingValidityForCode(pairingCode != null ? pairingCode.getCode() : input.getPairingCode());

    ret.setCode(pairingCode != null ? pairingCode.getCode() : input.getPairingCode());
    ret.setLifetime(lifetimeForCode);
    ret.setSendApplosMail(pairingCode != null ? pairingCode.isSendApplosMail() : false);
    ret.setSendApplosSms(pairingCode != null ? pairingCode.isSendApplosSms() : false);

    getBaseservice().validate(ret);
    return ret;
  }

  protected PairingCode sendMailOrSMS(final JSONSendApplos input, final Session session,
      HttpServletRequest request) throws Exception {

    String sender = input.getSender();

    // Without an explicit sender, the e-mail address of the session's user is used; if that user
    // is not found, the sender stays blank or null.
    if (sender == null || sender.trim().length() == 0) {
      // Absender aus dem Benutzer der Session
      User user = getUserAccessor().getUser(session.getUser());
      if (user != null) {
        sender = user.getEmail();
      }
    }

    // The link counts as a customer link for extern sessions or when the client type is
    // "smartphonekunde", ignoring case.
    boolean isKunde = session.isExtern() || input.getClienttype().equalsIgnoreCase("smartphonekunde");

    String userid = isKunde ? "Kunde" : session.getUser();
    // An authenticated external user overrides both the "Kunde" placeholder and the session user
    // as the code's owner.
    if (baseservice.getSecurityInfo().getExternUSER() != null) {
      AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
      userid = externUSER.getExternTokenData().getUserid();
    }

    // An explicit code from the input is looked up and its validity extended; otherwise an applos
    // code for this session, customer flag and user is reused. If the lookup finds nothing, a new
    // unique code is created and stored.
    PairingCode pairingCode = null;
    if (input.getPairingCode() != null) {
      pairingCode = getPairingStore().findAndExtendValidity(session, input.getPairingCode());
    } else {
      pairingCode = getPairingStore().findAndExtendsApplosPairingCode(session, isKunde, userid);
    }

    if (pairingCode == null) {
      pairingCode = getPairingStore().createAndStoreUniquePairingCode(userid, session, isKunde, false, null);
    }

    // Base URL derived from the request; getMailOrSMSTexts may replace it with the configured
    // external link.
    String rootURL = baseservice.trySettingBaseUrl(request);

    // SMS takes precedence: with both an SMS and an e-mail recipient, only the SMS is sent and
    // only the SMS flag is set.
    if (hasSmsRecipient(input)) {
      Map<String, String> smsText = getMailOrSMSTexts(false, true, session, pairingCode, rootURL);
      String text = smsText.get("text");
      sendSms(session, input, text);
      pairingCode.setSendApplosSms(true);
    } else if (hasEmailRecipient(input)) {
      Map<String, String> mailTexts = getMailOrSMSTexts(true, false, session, pairingCode, rootURL);
      String text = mailTexts.get("text");
      String subject = mailTexts.get("subject");
      // Only the e-mail channel uses the sender and the CC and BCC fields.
      mailingEngine.sendmail(sender, input.getRecipient(), input.getRecipientcc(), input.getRecipientbcc(), subject, text, null);
      pairingCode.setSendApplosMail(true);
    }
    
    return pairingCode;
  }

  /**
   * Returns a map with "subject" and "text"; the callers here set exactly one of mailTexts and
   * smsTexts. The chosen flag selects texts from the session configuration, falling back to
   * message-source defaults. The pairing code's customer flag picks the customer or adviser
   * variant. For SMS only the text matters, as the subject starts empty.
   */
  protected Map<String, String> getMailOrSMSTexts(boolean mailTexts, boolean smsTexts, final Session session, PairingCode pairingCode, String rootUrl) {
    Map<String, String> ret = new HashMap<>();
    Map<String, Object> mailTextAttributes = new HashMap<>();
    IS2MessageSource messageSource = getBaseservice().getIs2MessageSource();

    boolean applosAppendLink = session.getSessionConfigMutable().isApplosAppendLink();
    String sessionName = session.getDisplayname();
    String customerName = "";
    String displaycustomer = session.getDisplaycustomer();
    // The leading space lets templates put KundeName straight after other text, e.g. "X" becomes "
    // X"; without a customer it is empty.
    if (displaycustomer != null && !displaycustomer.trim().isEmpty()) {
      customerName = " " + displaycustomer;
    }

    // ein konfigurierter externer Link ersetzt die BaseUrl
    if(externConfigLink != null && false == externConfigLink.equalsIgnoreCase("")) {
      rootUrl = externConfigLink;
    }

    String beraterName = session.getInitalSessionConfiguration().getUserFullName();
    String applosMailText = session.getSessionConfigMutable().getApplosMailText();
    String applosMailBetreff = session.getSessionConfigMutable().getApplosMailBetreff();
    String applosSmsText = session.getSessionConfigMutable().getApplosSmsText();
    String applosKundeMailText = session.getSessionConfigMutable().getApplosKundeMailText();
    String applosKundeMailBetreff = session.getSessionConfigMutable().getApplosKundeMailBetreff();
    String applosKundeSmsText = session.getSessionConfigMutable().getApplosKundeSmsText();
    String applosLink = session.getSessionConfigMutable().getApplosLink();
    StringBuilder stringBuilder = new StringBuilder();
    String subject = "";
    String messageText = "";
    String messageLink = "";

    // Mail: subject and text each fall back to the default message when the customer or adviser
    // setting is blank; the link text is the same for both kinds of code.
    if (mailTexts) {
      if (pairingCode.isKundenCode()) {

        if (StringUtils.isNotBlank(applosKundeMailBetreff)) { // kunden mail betreff
          subject = applosKundeMailBetreff;
        } else { // default applos mail
          subject = messageSource.getMessage("applos.mail.send.subject");
        }

        if (StringUtils.isNotBlank(applosKundeMailText)) { // kunden mail text
          messageText = applosKundeMailText;
        } else { // default applos mail
          messageText = messageSource.getMessage("applos.mail.send.messageText");
        }
      } else {

        if (StringUtils.isNotBlank(applosMailBetreff)) { // berater mail betreff
          subject = applosMailBetreff;
        } else { // default applos mail
          subject = messageSource.getMessage("applos.mail.send.subject");
        }

        if (StringUtils.isNotBlank(applosMailText)) { // berater mail text
          messageText = applosMailText;
        } else { // default applos mail
          messageText = messageSource.getMessage("applos.mail.send.messageText");
        }
      }

      // einheitlicher link text
      if (StringUtils.isNotBlank(applosLink)) { // applos link
        messageLink = applosLink;
      } else { // default applos mail
        messageLink = messageSource.getMessage("applos.mail.send.messageLink");
      }
    }

    // SMS: a custom text gets a separate link only when applosAppendLink is set, taken from
    // applosLink or from the default link message formatted with root URL and code. The default
    // SMS message already receives root URL and code as arguments, so messageLink stays empty in
    // that branch.
    if (smsTexts) {

      if (pairingCode.isKundenCode()) {

        if (StringUtils.isNotBlank(applosKundeSmsText)) { // kunden sms text 
          messageText = applosKundeSmsText;
          if(applosAppendLink) {
            messageLink = StringUtils.isNotBlank(applosLink) ? applosLink : messageSource.getMessage("applos.sms.send.messageLink", new Object[] { rootUrl, pairingCode.getCode() });
          }
        } else { // default applos sms
          messageText = messageSource.getMessage("applos.sms.send.message", new Object[] { rootUrl, pairingCode.getCode() });
        }

      } else {

        if (StringUtils.isNotBlank(applosSmsText)) { // berater sms text
          messageText = applosSmsText;
          if(applosAppendLink) {
            messageLink = StringUtils.isNotBlank(applosLink) ? applosLink : messageSource.getMessage("applos.sms.send.messageLink", new Object[] { rootUrl, pairingCode.getCode() });
          }
        } else { // default applos sms
          messageText = messageSource.getMessage("applos.sms.send.message", new Object[] { rootUrl, pairingCode.getCode() });
        }
      }
    }

    // velocity template
    mailTextAttributes.put("RootUrl", rootUrl);
    mailTextAttributes.put("PairingCode", pairingCode.getCode());
    mailTextAttributes.put("SessionName", sessionName);
    mailTextAttributes.put("KundeName", customerName);
    mailTextAttributes.put("BeraterName", beraterName);

    StringReader subjectReader = new StringReader(subject);
    StringReader textReader = new StringReader(messageText);
    StringReader linkReader = new StringReader(messageLink);

    // The link is rendered first and stored as "Link" so the subject and message templates can use
    // it. All templates also see RootUrl, PairingCode, SessionName, KundeName and BeraterName.
    try {
      Template linkTemplate = mailTemplate.installMailTemplate(linkReader, "link");
      messageLink = mailTemplate.renderMailTemplate(linkTemplate, mailTextAttributes);
      mailTextAttributes.put("Link", messageLink);
      Template subjectTemplate = mailTemplate.installMailTemplate(subjectReader, "subject");
      Template messageTemplate = mailTemplate.installMailTemplate(textReader, "message");
      subject = mailTemplate.renderMailTemplate(subjectTemplate, mailTextAttributes);
      messageText = mailTemplate.renderMailTemplate(messageTemplate, mailTextAttributes);
    } catch (ParseException e) {
      // Template parse errors become unchecked exceptions, which sendApplosLink reports as an
      // e-mail error.
      throw new RuntimeException(e);
    }

    stringBuilder.append(messageText);
    
    // The rendered link is appended right after the text with no separator, and only when
    // applosAppendLink is set; otherwise it reaches the text only through the Link attribute.
    if(applosAppendLink) {
      stringBuilder.append(messageLink);
    }

    String text = stringBuilder.toString();

    ret.put("subject", subject);
    ret.put("text", text);

    return ret;
  }

  /**
   * One SMS per parsed recipient, in input order; the first failure propagates, and later
   * recipients get nothing.
   */
  protected void sendSms(final Session session, final JSONSendApplos input, String text_sms) throws SmsSendingException {
    String strSmsRecipient = input.getRecipientsms();
    List<String> smsRecipients = parseRecipients(strSmsRecipient);
    for (String recipient : smsRecipients) {
      getSmsSender().sendSMS(text_sms, recipient);
    }

  }

  protected boolean hasEmailRecipient(final JSONSendApplos input) {
    String strRecipient = input.getRecipient();
    return StringUtils.isNotBlank(strRecipient) && false == strRecipient.equalsIgnoreCase("nein");
  }

  protected boolean hasSmsRecipient(final JSONSendApplos input) {
    String strSmsRecipient = input.getRecipientsms();
    return StringUtils.isNotBlank(strSmsRecipient) && false == strSmsRecipient.equalsIgnoreCase("nein");
  }

  /**
   * Tokens are not trimmed, e.g. "a, b;c" gives "a", " b" and "c". A blank string gives an empty
   * list, and String.split drops trailing empty tokens but keeps inner ones, such as the middle of
   * "a,,b".
   */
  protected List<String> parseRecipients(String recipients) {
    List<String> recipientList = new ArrayList<String>();
    if (StringUtils.isNotBlank(recipients)) {
      String[] recipientsSplit = recipients.split(MAIL_SEPARATOR);
      recipientList.addAll(Arrays.asList(recipientsSplit));
    }
    return recipientList;
  }

  /**
   * Any exception escaping a handler of this controller is passed, with request and response, to
   * the base service.
   */
  @org.springframework.web.bind.annotation.ExceptionHandler(Exception.class)
  public void handleExceptions(HttpServletRequest request,
      HttpServletResponse response, Exception exp) throws Exception {
    getBaseservice().handleExceptions(request, response, exp);
  }

  public void setUserAccessor(final UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public UserAccessor getUserAccessor() {
    return userAccessor;
  }

  public void setBaseservice(final InSignBaseService baseservice) {
    this.baseservice = baseservice;
  }

  public InSignBaseService getBaseservice() {
    return baseservice;
  }

  public void setMailingEngine(final MailingEngine mailingEngine) {
    this.mailingEngine = mailingEngine;
  }

  public MailingEngine getMailingEngine() {
    return mailingEngine;
  }

  public ISMSSender getSmsSender() {
    return smsSender;
  }

  public void setSmsSender(ISMSSender smsSender) {
    this.smsSender = smsSender;
  }

  public void setProcessservice(final InSignProcessService processservice) {
    this.processservice = processservice;
  }

  public InSignProcessService getProcessservice() {
    return processservice;
  }

  public void setPairingStore(PairingStore pairingStore) {
    this.pairingStore = pairingStore;
  }

  public PairingStore getPairingStore() {
    return pairingStore;
  }

  public void setMailTemplate(MailTemplate mailTemplate) {
    this.mailTemplate = mailTemplate;
  }

  public MailTemplate getMailTemplate() {
    return mailTemplate;
  }

}
