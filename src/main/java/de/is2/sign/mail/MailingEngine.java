/*
 * Builds HTML mails and sends them over SMTP. Spring fills the settings fields, and then init
 * creates the single JavaMailSenderImpl that every sendmail call uses, so sending only works after
 * init has run. sendmail normalises the sender, the recipient lists, the subject and the text, and
 * it adds attachments as multipart content. It turns Spring's MailException into
 * MessagingException, so callers handle only the checked mail exceptions.
 */
package de.is2.sign.mail;

import de.is2.sign.service.Log;
import de.is2.sign.service.MailAttachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Sends HTML mails over SMTP. Server, port, login and the default sender come from the settings
 * mail.smtp.host, mail.smtp.port, mail.smtp.user, mail.smtp.password and mail.from.
 */
@Component("mailingEngine")
@Scope("singleton")
public class MailingEngine {

    @Value("${mail.smtp.host}")
    private String host;

    @Value("${mail.smtp.port}")
    private int port;

    @Value("${mail.smtp.user}")
    private String user;

    @Value("${mail.smtp.password}")
    private String password;

    @Value("${mail.from}")
    private String defaultSender;

    /**
     * Created once in init and shared by all calls; createMimeMessage and send both go through it.
     */
    private JavaMailSenderImpl mailSender;

    @PostConstruct
    public void init() {
        mailSender = new JavaMailSenderImpl();
        mailSender.setHost(host);
        mailSender.setPort(port);
        // Without a user the server is used without login.
        if (StringUtils.isNotBlank(user)) {
            mailSender.setUsername(user);
            mailSender.setPassword(password);
        }
        // Sets the charset for messages the sender creates itself; sendmail also passes UTF-8 to
        // the helper.
        mailSender.setDefaultEncoding("UTF-8");
    }

    public JavaMailSenderImpl getMailSender() {
        return mailSender;
    }

    public void sendmail(String from, String to, String cc, String bcc, String subject, String text)
            throws MessagingException, IOException {
        sendmail(from, to, cc, bcc, subject, text, null);
    }

    /**
     * to, cc and bcc may each hold several addresses separated by ',' or ';'; cc, bcc and the
     * attachments may be null or empty. A blank sender is replaced by the setting mail.from.
     * Failures of the mail server are thrown as MessagingException.
     */
    public void sendmail(String from, String to, String cc, String bcc, String subject, String text,
            List<MailAttachment> attachments) throws MessagingException, IOException {
        // Decides the multipart mode of the helper. A mail without attachments stays a simple HTML
        // message, while addAttachment works only in multipart mode.
        boolean withAttachments = attachments != null && !attachments.isEmpty();
        MimeMessage message = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, withAttachments, "UTF-8");

        String sender = StringUtils.isNotBlank(from) ? from.trim() : defaultSender;
        if (StringUtils.isNotBlank(sender))
            helper.setFrom(sender);
        // Each list passes through splitAddresses, so a null or empty cc or bcc becomes an empty
        // array rather than an error.
        helper.setTo(splitAddresses(to));
        helper.setCc(splitAddresses(cc));
        helper.setBcc(splitAddresses(bcc));
        // Null subject and text become empty strings; the true marks the text as HTML.
        helper.setSubject(subject != null ? subject : "");
        helper.setText(text != null ? text : "", true);

        if (withAttachments) {
            for (MailAttachment attachment : attachments) {
                helper.addAttachment(attachment.getName(), attachment.getResource());
            }
        }

        try {
            mailSender.send(message);
        } catch (MailException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        // Reached only after a successful send, so a logged line means the server accepted the
        // mail.
        Log.jlog.info("Mail '" + subject + "' sent to " + to);
    }

    private String[] splitAddresses(String addresses) {
        List<String> result = new ArrayList<String>();
        if (addresses != null) {
            for (String address : addresses.split("[,;]")) {
                if (StringUtils.isNotBlank(address))
                    result.add(address.trim());
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
