/*
 * Sends the mails and SMS of the external editing flow: the start invitation with its access link,
 * the password by SMS or mail, abort notices and the completion mails to customer and adviser. All
 * sending goes through two routing methods, one from the adviser's configured address to the
 * external recipient and one in reverse; each sends either plain mail or mail with attachments
 * built by the attachment creator. Recipients, CC and BCC come from the session's MailData, which
 * sendMailStart first overwrites with the start request's values, so later calls on the same
 * session use those overrides.
 */
package de.is2.sign.extern;

import de.is2.sign.mail.MailAttachmentCreator;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.service.InSignMailService;
import de.is2.sign.service.Log;
import de.is2.sign.service.MailAttachment;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.MailData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ExternMailService {

    /**
     * When true, the adviser's completion mail uses the finished-text template instead of the
     * regular one.
     */
    @Value("${extern.complete.onfinish}")
    private boolean externCompleteOnFinish;

    /**
     * When true, the adviser also gets the password notice and a completion mail with the
     * documents attached.
     */
    @Value("${extern.senddocs.onfinish}")
    private boolean externSendDocsOnFinish;

    @Autowired
    @Qualifier("smsSender")
    private ISMSSender smsSender;
    
    @Autowired
    @Qualifier("mailingEngine")
    private MailingEngine mailingEngine;
    
    @Autowired
    private InSignMailService mailService;
    
    @Autowired
    @Qualifier("mailAttachmentCreator")
    private MailAttachmentCreator mailAttachmentCreator;

    
    /**
     * Order matters: MailData is updated in place before any sending, so both the password
     * delivery and the invitation reach the recipient given in the request, if any.
     */
    protected void sendMailStart(Session session, JSONStartExtern inputUser, JSONExternUserResult userResult) throws Exception {
        final MailData mailData = updateMailData(session.getMaildata(), inputUser);
        final SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
        
        // Only a flag that is set and true selects oral TAN delivery; then no password is sent,
        // but the invitation below still goes out. A null flag falls through to SMS or mail.
        if (sessionConfigMutable.getMuendlicheTANUebermittlung() != null && 
			(sessionConfigMutable.getMuendlicheTANUebermittlung() == null || sessionConfigMutable.getMuendlicheTANUebermittlung()==true)) {

		    Log.jlog.debug("Muendlich eingestellt, es wird keine zweite Mail an den Kunden verschickt.");
			
		}
        else  if (isSendSMS(sessionConfigMutable, mailData)) {
            sendSMS(mailData, session, userResult);
        } else {
            // Without an SMS recipient, the password goes out by a separate mail before the
            // invitation mail.
            sendMailPassword(session, mailData.getEmpfaengerExtern(), userResult.getPassword());
        }
        
        final String subjectMailToKunde = mailService.resolveMailPlaceholders(session,	mailData.getSubject_extern() );
        final String textMailToKunde = mailService.resolveMailPlaceholders(session,	mailData.getText_extern() );

        // The invitation text is the resolved template followed by the access link from the
        // creation result.
        final String mailTextBuilder =  buildMailTextwithExternLink(textMailToKunde, userResult.getExternAccessLink());

        mailFromBeraterToKunde(session, subjectMailToKunde, mailTextBuilder, false);

    }
    

    /**
     * The password is passed to placeholder resolution so the TAN templates can show it; the
     * recipient is given explicitly, while CC and BCC still come from the session's MailData.
     */
    protected void sendMailPassword(Session session, String empfaenger, String password) throws Exception {
    	final ISessionConfigImmutable sessionConfig = session.getSessionConfigImmutable();
        final String subject_password = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultSubjectExternTAN(), password);
        final String text_password = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultTextExternTAN(), password);
        mailFromBeraterToKunde(session, empfaenger, subject_password, text_password, false);
    }


    
    /**
     * Same markup as ExternLinkBuilder.buildMailTextwithExternLink, but with fixed German link
     * text.
     */
    private String buildMailTextwithExternLink(final String text_extern, final String externAccessLink) {
        final StringBuilder mailTextBuilder = new StringBuilder();
        mailTextBuilder.append(text_extern);
        mailTextBuilder.append("\r\n");
        mailTextBuilder.append("<br><a style='font-family: sans-serif, \"Helvetica Neue\", Helvetica, Arial; font-size:10pt;' href='");
        mailTextBuilder.append(externAccessLink);
        mailTextBuilder.append("'>Klicken Sie diesen Link, um den Bearbeitungsprozess zu beginnen</a>");

        return mailTextBuilder.toString();
    }
    
    /**
     * SMS is chosen only if it is enabled in the config and the SMS recipient is non-blank and not
     * "nein" in any letter case; "NEIN" or "  " both mean mail.
     */
    private boolean isSendSMS(SessionConfigMutable sessionConfigMutable, MailData mailData) {
        final String recipientSMS = mailData.getEmpfaengerSMSExtern();
        if (sessionConfigMutable.isSmsVersandEnabled() && recipientSMS != null && !recipientSMS.trim().isEmpty() && !recipientSMS.equalsIgnoreCase("nein")) {
            return true;
        } else {
            return false;
        }
    }
    
    private void sendSMS(MailData mailData, Session session, JSONExternUserResult userResult) throws SmsSendingException {
        final String recipientSMS = mailData.getEmpfaengerSMSExtern();
        // Recipients are separated by comma or semicolon and used untrimmed, so "+491; +492"
        // yields "+491" and " +492"; the text is resolved again for each one.
        final String[] recipients = recipientSMS.split("[,;]");
        for (String recipient : recipients) {
            smsSender.sendSMS(mailService.resolveMailPlaceholders(session, mailData.getText_tan_sms(), userResult.getPassword()), recipient);
        }
    }

    /**
     * Abort notice to the MailData recipient, with placeholders resolved from the session alone.
     */
    protected void sendMailAbort(Session session) throws Exception {
    	final ISessionConfigImmutable sessionConfig = session.getSessionConfigImmutable();
        final String subject = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultSubjectExternAbort());
        final String text = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultTextExternAbort());
        mailFromBeraterToKunde(session, subject, text, false);
    }
    
    /**
     * Abort notice to one external user's recipient, with that user available to placeholder
     * resolution.
     */
    protected void sendMailAbort(Session session, ExternUser externUser) throws Exception {
    	final ISessionConfigImmutable sessionConfig = session.getSessionConfigImmutable();
        final String subject = mailService.resolveMailPlaceholders(session, externUser, sessionConfig.getDefaultSubjectExternAbort());
        final String text = mailService.resolveMailPlaceholders(session,externUser, sessionConfig.getDefaultTextExternAbort());
        mailFromBeraterToKunde(session, externUser.getRecipient(), subject, text, false);
    }

    /**
     * With documents, the customer first gets the password notice and then the completion mail
     * carrying the attachments; the adviser part follows unless it is explicitly switched off.
     */
    protected void sendMailBearbeitungFertig(Session session, boolean withDocuments) throws Exception {

        final ISessionConfigImmutable sessionConfig = session.getSessionConfigImmutable();
        // A blank adviser address selects the OhneBer variant of the customer completion text.
        final boolean beraterEmail = StringUtils.isNotBlank(session.getInitalSessionConfiguration().getUserEmail());

        final String subjectMailToKunde = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultSubjectExternBackKunde());
        final String textMailToKunde = mailService.resolveMailPlaceholders(session, beraterEmail ? sessionConfig.getDefaultTextExternBackKunde() : sessionConfig.getDefaultTextExternBackKundeOhneBer());

        // These password-notice templates are resolved without a password argument and are shared
        // by the customer and adviser document mails.
        final String subject_password = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultSubjectExternTAN());
        final String text_password = mailService.resolveMailPlaceholders(session,	sessionConfig.getDocumentsTextExternTAN());
        
       
        if(withDocuments) {
        	mailFromBeraterToKunde(session,subject_password, text_password, false);
        }

        mailFromBeraterToKunde(session,subjectMailToKunde, textMailToKunde, withDocuments);
        
	    // Only an explicit false suppresses the adviser mails; null counts as enabled.
	    if(session.getSessionConfigMutable().getSendMAILbestaetigungberater()!=null && !session.getSessionConfigMutable().getSendMAILbestaetigungberater()) {

			Log.jlog.debug("Es wird keine Mail an den Berater verschickt.");
        }
	    else {
	        final String subjectMailToBerater = mailService.resolveMailPlaceholders(session, sessionConfig.getDefaultSubjectExternBack());
	        final String textMailToBerater = mailService.resolveMailPlaceholders(session, externCompleteOnFinish ? sessionConfig.getDefaultTextExternFertigBack() : sessionConfig.getDefaultTextExternBack());
	
	        // Mirrors the customer side: notice first, then the completion mail, which carries
	        // attachments only if this flag is set.
	        if(externSendDocsOnFinish) {
	        	 mailFromKundeToBerater(session, subject_password, text_password, false);
	        	
	        }
		       mailFromKundeToBerater(session, subjectMailToBerater, textMailToBerater, externSendDocsOnFinish);
        }
    }
    
    /**
     * Die Methode überschreibt die Werte aus den Mailvorschlägen, mit den Angaben aus dem {@link JSONStartExtern}
     *
     * @param mailData zu überschreibende Maildata
     * @param input überschreibende Inputdaten
     * @return das gesamte {@link MailData} Objekt
     */
    protected MailData updateMailData(MailData mailData, JSONStartExtern input) {
        if (StringUtils.isNotBlank(input.getRecipient())) {
            mailData.setEmpfaengerExtern(input.getRecipient());
        }
        if (StringUtils.isNotBlank(input.getRecipientcc())) {
            mailData.setEmpfaengerCCExtern(input.getRecipientcc());
        }
        if (StringUtils.isNotBlank(input.getRecipientsms())) {
            mailData.setEmpfaengerSMSExtern(input.getRecipientsms());
        }
        if (StringUtils.isNotBlank(input.getSubject())) {
            mailData.setSubject_extern(input.getSubject());
        }
        if (StringUtils.isNotBlank(input.getText())) {
            mailData.setText_extern(input.getText());
        }
        return mailData;
    }
    
    protected void mailFromBeraterToKunde(final Session session, final String subject, final String text, final boolean withDocuments)
            throws Exception {
        // Defaults the recipient to the MailData external recipient.
        mailFromBeraterToKunde(session, session.getMaildata().getEmpfaengerExtern(), subject, text, withDocuments);
    }

    protected void mailFromBeraterToKunde(final Session session, final String empfaenger, final String subject, final String text, final boolean withDocuments)
            throws Exception {

        // CC and BCC always come from MailData, even when the recipient is passed explicitly, for
        // example in a single external user's abort notice.
        final MailData mailData = session.getMaildata();
        final String sender = session.getInitalSessionConfiguration().getUserEmail();
        final String empfaengerCC = mailData.getEmpfaengerCCExtern();
        final String empfaengerBCC = mailData.getEmpfaengerBCCExtern();

        if (withDocuments) {
            final ArrayList<MailAttachment> attachments = makeAttachments(sender, empfaenger, empfaengerCC, empfaengerBCC, subject, text, session);
            mailingEngine.sendmail(sender, empfaenger, empfaengerCC, empfaengerBCC, subject, text, attachments);
        } else {
            mailingEngine.sendmail(sender, empfaenger, empfaengerCC, empfaengerBCC, subject, text);
        }
    }
    /*
     * uses email adresses used by berater for participants / and so pass it back to berater
     */
    protected void mailFromKundeToBerater(final Session session, final String subject, final String text, final boolean withDocuments)
            throws Exception {

        final MailData mailData = session.getMaildata();
        final String sender = mailData.getEmpfaengerExtern();
        final String empfaenger = session.getInitalSessionConfiguration().getUserEmail();
        final String empfaengerCC = "";
        final String empfaengerBCC = "";
     
        // Without an adviser address, nothing is sent and no error is raised.
        if (empfaenger!=null && !empfaenger.isEmpty() && !"".equals(empfaenger)) {
        	if (withDocuments) {
        		final ArrayList<MailAttachment> attachments = makeAttachments(sender, empfaenger, "", "", subject, text, session);
        		mailingEngine.sendmail(sender, empfaenger, "","", subject, text, attachments);
	        
	        } else {
	            mailingEngine.sendmail(sender, empfaenger, "", "", subject, text);
	        }
        }
    }
    //anhängung der zu unterschreibenden Dokumente
    protected ArrayList<MailAttachment> makeAttachments(final String sender, final String empfaenger, final String empfaengerCC, final String empfaengerBCC, final String subject, final String text, final Session session)
            throws Exception {

        ArrayList<MailAttachment> attachments = new ArrayList<MailAttachment>();

        final JSONSendDocuments input = new JSONSendDocuments();
        input.setRecipient(empfaenger);
        input.setRecipientcc(empfaengerCC);
        input.setRecipientbcc(empfaengerBCC);
        input.setSender(sender);
        input.setSubject(subject);
        input.setText(text);
        input.setDatei(false);
        input.setPapier(false);
        input.setSendFertig(null);
        input.setSendMustberead(false);

        // The empty list created above is replaced by the creator's result.
        attachments = mailAttachmentCreator.createAttachments(input, session);
        return attachments;
    }
}
